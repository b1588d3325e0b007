package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.bradania.latex.core.SignInRequired
import com.bradania.latex.core.Texts

/** Turns a failure into the message the user sees, asking for sign-in when sign-in is required. */
internal class ProblemReporter(
    private val texts: Texts,
    private val problem: MutableState<String?>,
) : suspend (Exception) -> Unit {
    override suspend fun invoke(e: Exception) {
        // Sign-in failures get a fixed prompt; others show the message, or the exception's class
        // name when the message is null.
        shownProblem = (
            if (e is SignInRequired) texts.signInToCompile
            else texts.somethingWrong(e.message ?: e.javaClass.simpleName)
        )
    }
    private var shownProblem by problem
}
