/*
 * Turns the text state into a link, asks coediting to describe it, and stores the resulting invite
 * and meta pair in found.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta

import kotlin.Pair

internal suspend fun coeditJoinCheck(
    coediting: Coediting,
    text: MutableState<String>,
    found: MutableState<Pair<CoeditInvite, CoeditInviteMeta>?>,
) {
    val link = coeditJoinDialogText(text)
    // If describe throws, found is not written and keeps its earlier value.
    val pair = coediting.describe(link)
    coeditJoinDialogSetFound(found, pair)
}
