package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.Texts

/** Show an account failure in the account panel. */
internal suspend fun showAccountProblem(
    exception: Exception,
    t: Texts,
    problem: MutableState<String?>,
) {
    // Writing this Compose state recomposes whatever reads the panel's problem text.
    problem.value = t.describe(exception)
}
