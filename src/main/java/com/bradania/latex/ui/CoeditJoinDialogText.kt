package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta

/** The pasted link as it is checked: without the spaces around it. */
internal fun coeditJoinDialogText(text: MutableState<String>): String = text.value.trim()

/** Keeps what a checked link joins, or forgets it when the link changes. */
internal fun coeditJoinDialogSetFound(
    found: MutableState<Pair<CoeditInvite, CoeditInviteMeta>?>,
    pair: Pair<CoeditInvite, CoeditInviteMeta>?,
) {
    found.value = pair
}
