/*
 * Curries the dialog state into a function that passes any suspend block to coeditDialogAct along
 * with the same scope, busy, problem, texts and plans.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

import com.bradania.latex.core.Texts

import kotlinx.coroutines.CoroutineScope

internal fun coeditDialogActRef(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String>,
    t: Texts,
    plans: MutableState<Boolean>,
): (suspend () -> Unit) -> Unit = { block -> coeditDialogAct(scope, busy, problem, t, plans, block) }
