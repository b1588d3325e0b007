package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.LayoutDirection
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitHubDeviceFlow
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

/** Body of the Git account dialog: host choice, GitHub sign-in, token and commit author fields. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GitAccountDialogContent(
    t: Texts,
    offersSignIn: Boolean,
    scope: CoroutineScope,
    gitHub: GitHubDeviceFlow,
    model: AppModel,
    onSaved: (GitAccount?) -> Unit,
    onDismiss: () -> Unit,
    chosen: MutableState<GitHost>,
    signing: MutableState<Boolean>,
    signInState: MutableState<GitHubSignInState>,
    ownServer: MutableState<String>,
    username: MutableState<String>,
    token: MutableState<String>,
    authorName: MutableState<String>,
    authorEmail: MutableState<String>,
) {
    // Capped at 520dp and scrollable because the content grows with the extra server fields and
    // the sign-in states.
    Column(Modifier.widthIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t.gitHost, style = MaterialTheme.typography.titleSmall)
        GitHost.entries.forEach { h ->
            Row(modifier = Modifier.fillMaxWidth().selectable(selected = chosen.value == h, onClick = { chosen.value = h; signing.value = false; signInState.value = GitHubSignInState.Idle }), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = chosen.value == h, onClick = { chosen.value = h; signing.value = false; signInState.value = GitHubSignInState.Idle })
                Text(gitHostName(t, h))
            }
        }
        // Server and username are asked only for a self-chosen host.
        if (chosen.value == GitHost.OTHER) {
            OutlinedTextField(value = ownServer.value, onValueChange = { ownServer.value = it }, modifier = Modifier.fillMaxWidth(), label = { Lbl(t.gitServer) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            OutlinedTextField(value = username.value, onValueChange = { username.value = it }, modifier = Modifier.fillMaxWidth(), label = { Lbl(t.gitUsername) }, singleLine = true)
        }
        if (offersSignIn) {
            HorizontalDivider()
            val s = signInState.value
            // While waiting, the code replaces the connect button, so no new sign-in can start
            // until the state leaves Waiting.
            if (s is GitHubSignInState.Waiting) {
                Text(t.gitHubEnterCode)
                // The device code is shown left-to-right regardless of the UI language.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    SelectionContainer { Text(s.code.userCode, style = MaterialTheme.typography.headlineSmall.copy(fontFamily = FontFamily.Monospace)) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    SmallSpinner(); Footer(t.gitHubWaiting)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Copies exactly the code displayed above.
                    TextButton(onClick = { model.platform.copyText(s.code.userCode) }) { Text(t.gitHubCopyCode) }
                }
            } else {
                // Disabled while the state is Starting, so a second tap cannot launch a parallel
                // sign-in before the first one reports back.
                OutlinedButton(onClick = {
                    startGitHubSignIn(scope, signing, signInState, gitHub, model, onSaved, onDismiss, t)
                }, enabled = s != GitHubSignInState.Starting) { Text(if (s == GitHubSignInState.Starting) t.gitHubStarting else t.gitHubConnect) }
                // The failure stays under the enabled button, so the user can read it and retry.
                if (s is GitHubSignInState.Failed) ProblemText(s.problem)
            }
            HorizontalDivider()
            Text(t.gitOrToken, style = MaterialTheme.typography.titleSmall)
        }
        // The token field shows whether or not sign-in is offered, and its text is masked.
        OutlinedTextField(value = token.value, onValueChange = { token.value = it }, modifier = Modifier.fillMaxWidth(), label = { Lbl(t.gitToken) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        // The link appears only for hosts that define a token page.
        chosen.value.tokenPage?.let { url -> TextButton(onClick = { model.platform.openUrl(url) }) { Lbl(t.gitOpenTokenPage) } }
        gitTokenHint(t, chosen.value)?.let { Footer(it) }
        HorizontalDivider()
        OutlinedTextField(value = authorName.value, onValueChange = { authorName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Lbl(t.gitAuthorName) }, singleLine = true)
        OutlinedTextField(value = authorEmail.value, onValueChange = { authorEmail.value = it }, modifier = Modifier.fillMaxWidth(), label = { Lbl(t.gitAuthorEmail) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        Footer(t.gitAuthorFooter)
    }
}
