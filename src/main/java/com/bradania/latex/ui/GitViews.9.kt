package com.bradania.latex.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.bradania.latex.core.Texts

@Composable
private fun FlowRowScope.signInButtons(model: AppModel, s: GitHubSignInState, t: Texts) {
    // The copy handler casts s to Waiting, so these buttons belong only to the Waiting state; a
    // click in any other state throws ClassCastException.
    OutlinedButton(
        onClick = remember(model, s) {
            { model.platform.copyText((s as GitHubSignInState.Waiting).code.userCode) }
        },
    ) {
        copyCodeButtonContent(t)
    }
    OutlinedButton(
        onClick = remember(model, s) { { openTokenPage(s, model) } },
    ) {
        openTokenButtonContent(t)
    }
}

@Composable
private fun RowScope.signInStatusLabel(s: GitHubSignInState, t: Texts) {
    // The label shows as busy only while Starting.
    BusyLabel(s == GitHubSignInState.Starting, t.gitHubSignIn)
}

private fun tokenChanged(tokenState: MutableState<String>, it: String) {
    setToken(tokenState, it)
}

@Composable
private fun tokenText(t: Texts) {
    Text(t.token)
}

@Composable
private fun RowScope.makeTokenButtonText(t: Texts) {
    Text(t.gitMakeToken)
}

private fun authorNameChanged(authorNameState: MutableState<String>, it: String) {
    setAuthorName(authorNameState, it)
}

@Composable
private fun authorNameText(t: Texts) {
    Text(t.gitAuthorName)
}

private fun authorEmailChanged(authorEmailState: MutableState<String>, it: String) {
    setAuthorEmail(authorEmailState, it)
}

@Composable
private fun authorEmailText(t: Texts) {
    Text(t.gitAuthorEmail)
}
