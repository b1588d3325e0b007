/*
 * Builds a dialog that imports a Git repository as a new project. On each recomposition the typed
 * URL and the chosen account are turned into a remote by GitService.remoteFromInput. The import
 * button is enabled only while both a remote and an account exist and no import is running. The
 * import runs through launchAction on a Default-dispatcher scope, and the callback it gets writes
 * messages into the problem text. On success the dialog adds the project, stores its remote with
 * the account id, and closes.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Texts
import kotlinx.coroutines.Dispatchers

/**
 * Shows one chip per account and marks the one whose id equals selected; with selected null, no
 * chip is marked.
 */
@Composable
private fun GitAccountChoice(
    model: AppModel,
    remote: GitRemote?,
    selected: String?,
    onSelect: (String) -> Unit
) {
    val t = model.texts
    val adding = remember { mutableStateOf(false) }
    val accounts = model.gitAccounts
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTheme.Space.xs)
    ) {
        for (account in accounts) {
            FilterChip(
                selected = account.id == selected,
                onClick = { onSelect(account.id) },
                label = { Text(accountLabel(account)) }
            )
        }
        TextButton({ adding.value = true }) { Text(t.gitAddAccount) }
    }
    // The add button always sets adding, but the dialog needs the remote's host and server. If
    // remote is null it stays hidden until the URL yields a remote, and then it appears.
    if (adding.value && remote != null) {
        // A saved account becomes the selection through onSelect, so the import can use it at
        // once.
        GitAccountDialog(
            model = model,
            host = remote.host,
            server = remote.server,
            onSaved = { onSelect(it.id) },
            onDismiss = { adding.value = false }
        )
    }
}

@Composable
fun GitImportDialog(
    model: AppModel,
    t: Texts,
    onDismiss: () -> Unit,
    onImported: (String) -> Unit
) {
    val url = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope { Dispatchers.Default }
    val accounts = model.gitAccounts
    // Keyed on accounts, so a changed account list resets the choice to the default account. The
    // choice is null if the default id is not in the list.
    val accountId = remember(accounts) {
        mutableStateOf(accounts.firstOrNull { it.id == model.defaultGitAccountId }?.id)
    }
    val selectedAccount = accounts.firstOrNull { it.id == accountId.value }
    // A null remote, from an unusable URL or account, keeps the import button disabled.
    val remote = GitService.remoteFromInput(url.value, selectedAccount)

    AlertDialog(
        // The dialog stays open while an import is running.
        onDismissRequest = { if (!working.value) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    if (remote != null && selectedAccount != null) {
                        // Setting working first disables the button and blocks dismissal, so a
                        // second import cannot start. Clearing problem hides the message from an
                        // earlier attempt.
                        working.value = true
                        problem.value = null
                        // The project name falls back to remote.suggestedName when the typed name
                        // is blank; that same value is the name field's placeholder. addProject
                        // must run before rememberGitRemote, which needs the new project id.
                        launchAction(
                            scope,
                            { GitService.import(t, remote) { problem.value = it } },
                            { working.value = false }
                        ) { imported ->
                            val projectId = model.addProject(imported, name.value.ifBlank { remote.suggestedName })
                            model.rememberGitRemote(projectId, remote, selectedAccount.id)
                            onImported(projectId)
                            onDismiss()
                        }
                    }
                },
                enabled = remote != null && selectedAccount != null && !working.value
            ) {
                BusyLabel(working.value, t.gitImportButton)
            }
        },
        dismissButton = {
            TextButton(onDismiss, enabled = !working.value) { Text(t.cancel) }
        },
        title = {
            Text(t.gitImport)
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(AppTheme.Space.sm)
            ) {
                OutlinedTextField(
                    value = url.value,
                    onValueChange = { url.value = it },
                    minLines = 1
                )
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text(t.gitProjectName) },
                    placeholder = { Text(remote?.suggestedName ?: "") }
                )
                // Picking an account changes accountId, which recomputes remote on the next
                // recomposition.
                GitAccountChoice(model, remote, accountId.value) { accountId.value = it }
                // Any message from the import appears below the fields.
                problem.value?.let { Text(it) }
            }
        }
    )
}
