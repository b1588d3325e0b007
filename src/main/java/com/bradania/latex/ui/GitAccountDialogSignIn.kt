/*
 * Wraps the dialog's sign-in inputs as a plain () -> Unit, so the whole GitHub device-flow start
 * can be passed wherever a no-argument callback is expected.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitHubDeviceFlow
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Starts the GitHub sign-in from inside the account dialog. */
private class GitAccountDialogSignIn(
    private val scope: CoroutineScope,
    private val signing: MutableState<Job?>,
    private val signInState: MutableState<GitHubSignInState>,
    private val gitHub: GitHubDeviceFlow,
    private val model: AppModel,
    private val onSaved: (GitAccount) -> Unit,
    private val onDismiss: () -> Unit,
    private val t: Texts,
) : () -> Unit {
    override fun invoke() {
        // Every call forwards all eight captured values unchanged; signing is passed through
        // without being read here, so this class adds no check against a sign-in already in
        // progress.
        startGitHubSignIn(scope, signing, signInState, gitHub, model, onSaved, onDismiss, t)
    }
}
