package com.bradania.latex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.Texts
import kotlinx.coroutines.Job

private fun accountAdded(account: GitAccount) {
}

@Composable
private fun saveButton(
    model: AppModel,
    t: Texts,
    onSaved: (GitAccount) -> Unit,
    onDismiss: () -> Unit,
    ready: Boolean,
    chosen: MutableState<GitHost>,
    ownServer: MutableState<String>,
    username: MutableState<String>,
    authorName: MutableState<String>,
    authorEmail: MutableState<String>,
    token: MutableState<String>,
) {
    // The lambda reads the state holders when clicked, so keying remember only on model and the
    // callbacks still saves the latest input, as long as the same holders are passed in.
    val save = remember(model, onSaved, onDismiss) {
        {
            // Only a self-hosted server keeps its address; the token is stored trimmed.
            val account = GitAccount.create(
                host = chosenHost(chosen),
                ownServer = if (chosenHost(chosen) == GitHost.OTHER) ownServerText(ownServer).trim() else null,
                username = usernameText(username),
                authorName = authorNameText(authorName),
                authorEmail = authorEmailText(authorEmail),
            )
            // Handed to model.git before onSaved and onDismiss, so the dialog closes only after
            // the account and token are passed on.
            model.git.save(account, tokenText(token).trim())
            onSaved(account)
            onDismiss()
        }
    }
    // Clicks reach save only while ready is true.
    TextButton(save, enabled = ready) { Text(t.save) }
}

@Composable
private fun cancelButton(
    onDismiss: () -> Unit,
    t: Texts,
) {
    TextButton(onDismiss) { Text(t.cancel) }
}

@Composable
private fun addAccountLabel(
    t: Texts,
) {
    Text(t.gitAddAccount)
}

private fun selectHost(
    h: GitHost,
    chosen: MutableState<GitHost>,
    signing: MutableState<Job>,
    signInState: MutableState<GitHubSignInState>,
) {
    choose(chosen, signing, signInState, h)
}

private fun selectOtherHost(
    h: GitHost,
    chosen: MutableState<GitHost>,
    signing: MutableState<Job>,
    signInState: MutableState<GitHubSignInState>,
) {
    choose(chosen, signing, signInState, h)
}

private fun updateOwnServer(ownServer: MutableState<String>, it: String) {
    setOwnServerText(ownServer, it)
}

@Composable
private fun serverLabel(
    t: Texts,
) {
    Text(t.gitServer)
}

private fun updateUsername(username: MutableState<String>, it: String) {
    setUsernameText(username, it)
}

@Composable
private fun usernameLabel(
    t: Texts,
) {
    Text(t.gitUsername)
}

@Composable
private fun waitingCode(
    s: GitHubSignInState,
) {
    // Call this only while the sign-in state is Waiting; any other state throws ClassCastException
    // at this cast.
    Text(
        (s as GitHubSignInState.Waiting).code.userCode,
        style = MaterialTheme.typography.headlineMedium.copy(fontFamily = FontFamily.Monospace),
    )
}

@Composable
private fun copyCodeLabel(
    t: Texts,
) {
    Text(t.gitHubCopyCode)
}

private fun openPageFromSignIn(
    s: GitHubSignInState,
    model: AppModel,
) {
    // Same precondition as waitingCode: a state other than Waiting fails the cast.
    openPage(model, (s as GitHubSignInState.Waiting).code)
}

@Composable
private fun openPageLabel(
    t: Texts,
) {
    Text(t.gitHubOpenPage)
}
