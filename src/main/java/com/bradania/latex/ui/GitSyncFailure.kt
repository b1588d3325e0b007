/*
 * Turns an exception from a Git sync into dialog text via Texts.gitError, giving it the remote's
 * host and the sync-failed fallback message.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Texts

/** A failure from [GitSyncAction]: map it to a dialog message. */
internal class GitSyncFailure(
    private val t: Texts,
    private val remote: GitRemote,
    private val problem: MutableState<String?>,
) {
    operator fun invoke(e: Exception) { setGitSyncDialogProblem(problem, t.gitError(e, remote.host, t.gitSyncFailed)) }
}

/**
 * Overwrites any earlier problem, so the dialog shows only the latest failure.
 */
private fun setGitSyncDialogProblem(problem: MutableState<String?>, text: String) {
    problem.value = text
}
