/*
 * Turns an exception from a Git import into dialog text via Texts.gitError, giving it the remote's
 * host and the import-failed fallback message.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Texts

/** A failure from [GitImportAction]: map it to a dialog message. */
internal class GitImportFailure(
    private val t: Texts,
    private val remote: GitRemote,
    private val problem: MutableState<String?>,
) {
    operator fun invoke(e: Exception) { setGitImportDialogProblem(problem, t.gitError(e, remote.host, t.importFailed)) }
}

/**
 * Overwrites any earlier problem, so the dialog shows only the latest failure.
 */
private fun setGitImportDialogProblem(problem: MutableState<String?>, text: String) {
    problem.value = text
}
