/*
 * A Compose dialog connects a project to a Git remote. It offers repository creation and cloning
 * while the project model has no repository, and a commit message and gitignore option once it has
 * one. GitSyncDialog owns all form state and builds credentials when a button is clicked. It
 * passes each operation to a callback supplied by the caller, wrapped in the model's run, and
 * results come back through completion lambdas. AccountPicker and GitignoreToggle show the values
 * the dialog passes in and report changes back, so the dialog stays the only owner of the
 * selection and checkbox.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Texts

@Composable private fun GitSyncDialog(
    project: ProjectSummary,
    t: Texts,
    onDismiss: () -> Unit,
    onClone: (String, AndroidGitService.Auth, (Result<Unit>) -> Unit) -> Unit,
    onSync: (AndroidGitService.Auth, String, Boolean, (Result<Unit>) -> Unit) -> Unit,
    onCreateRepo: (String, AndroidGitService.Auth, (Result<String>) -> Unit) -> Unit
) {
    val git = rememberGitProjectModel(project)
    // These fields are seeded once from the model. Because remember has no keys, a later change to
    // git.repository does not reset them.
    var url by remember { mutableStateOf(git.repository?.remoteUrl ?: "") }
    // The account falls back from the repository's account to the first stored account, then to an
    // empty id when no accounts exist.
    var accountID by remember { mutableStateOf(git.repository?.accountID ?: git.accounts.firstOrNull()?.id ?: "") }
    // The token always starts empty and is held only in this dialog's state.
    var token by remember { mutableStateOf("") }
    var message by remember { mutableStateOf(GitProjectModel.defaultCommitMessage(project)) }
    var addGitignore by remember { mutableStateOf(true) }
    var done by remember { mutableStateOf<String?>(null) }
    // Auth is rebuilt from the current fields on every call, so each button uses the account and
    // token as they are at the moment of the click.
    fun auth() = AndroidGitService.Auth(accountID, token)
    // While an operation is running, outside taps and back presses do not close the dialog.
    AlertDialog(
        onDismissRequest = { if (!git.working) onDismiss() },
        title = { Text(t.gitSync) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Once a sync has reported success, its message replaces the model's status line.
                Text(done ?: git.status, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (git.working) LinearProgressIndicator(Modifier.fillMaxWidth())
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), singleLine = false, label = { Text(t.remoteUrl) }, enabled = !git.working)
                AccountPicker(git.accounts, accountID, t, git.working) { accountID = it }
                OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(t.gitToken) }, visualTransformation = PasswordVisualTransformation(), enabled = !git.working)
                // The create button needs a non-blank account and token. Its result goes through
                // normalise, and only a success fills the URL field, so the field is unchanged on
                // any other outcome.
                if (git.repository == null) OutlinedButton(
                    {
                        val auth = auth(); git.run("busy") {
                            onCreateRepo(project.name, auth) { name -> GitProjectModel.normalise(name)?.onSuccess { url = it } }
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !git.working && accountID.isNotBlank() && token.isNotBlank()
                ) { Text(t.createRepo) }
                // The commit message and gitignore choice are offered only with a repository,
                // because only sync uses them.
                if (git.repository != null) {
                    OutlinedTextField(message, { message = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(t.gitMessage) }, enabled = !git.working)
                    GitignoreToggle(addGitignore, git.hasGitignore, t, git.working) { addGitignore = it }
                }
            }
        },
        confirmButton = {
            Row {
                // Like repository creation, clone and sync report from their completion callbacks.
                TextButton(enabled = !git.working, onClick = { val auth = auth(); git.run("busy") {
                    // The repository is recorded only once the clone has succeeded. When the parsed
                    // repository has no branch, it is recorded as "main".
                    onClone(url, auth) { result -> result.onSuccess {
                        // url and accountID are read when the clone completes, not at the click.
                        // The fields are disabled while working, so they still hold the clicked
                        // values.
                        GitProjectModel.parseRepository(url, accountID).onSuccess { repository ->
                            git.finish(repository, t.gitCloned.format(project.name), repository.branch ?: "main", busy = true)
                        }
                    } }
                } }) { Text(t.clone) }
                TextButton(enabled = !git.working, onClick = { val auth = auth(); git.run("busy") {
                    // The repository is captured before the sync starts, so the success message
                    // refers to the repository as it was at the click.
                    val repository = git.repository
                    // The sync is reported only once the push and pull have succeeded.
                    onSync(auth, message, addGitignore) { result -> result.onSuccess { done = GitProjectModel.synced(repository) } }
                } }) { Text(t.syncGit) }
            }
        },
        dismissButton = { if (done == null) TextButton(enabled = !git.working, onClick = onDismiss) { Text(t.cancel) } }
    )
}

/**
 * The label shows the selected account's username, or the noGitAccount text when no account has
 * that id, followed by the id's first five characters. For example, id "a1b2c3d4" shows as "name ·
 * a1b2c…". With no accounts the button is disabled, so the menu never opens empty.
 */
@Composable
private fun AccountPicker(
    accounts: List<GitAccount>,
    selected: String,
    t: Texts,
    enabled: Boolean,
    onSelected: (String) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    val current = accounts.find { it.id == selected }
    Column {
        Text(t.gitAccount, style = MaterialTheme.typography.labelMedium)
        TextButton({ open = true }, enabled = enabled && accounts.isNotEmpty()) {
            Text("${current?.username ?: t.noGitAccount} · ${selected.take(5)}…")
        }
        DropdownMenu(open, { open = false }) {
            // Choosing an entry reports its id to the caller and closes the menu.
            accounts.forEach { a ->
                DropdownMenuItem(
                    text = { Text("${a.username} (${a.provider})") },
                    onClick = { onSelected(a.id); open = false }
                )
            }
        }
    }
}

/**
 * The caption says the file will be replaced when a gitignore already exists, and added otherwise.
 * The checked value belongs to the caller.
 */
@Composable
private fun GitignoreToggle(checked: Boolean, exists: Boolean, t: Texts, enabled: Boolean, onChecked: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = checked,
            onCheckedChange = onChecked,
            enabled = enabled
        )
        Column {
            Text(t.gitignore)
            Text(
                if (exists) t.gitignoreReplace else t.gitignoreAdd,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
