package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitChange
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.coedit.CoeditProject
import kotlinx.coroutines.launch

/** Git sync dialog: connect this folder's remote, preview what a sync
 *  changes, and push it. In shared projects only the configured git syncer
 *  may run it; everyone else sees who that is. */
@Composable
fun GitSyncDialog(
    git: GitProjectModel,
    shared: CoeditProject?,
    model: AppModel,
    onDismiss: () -> Unit,
) {
    val t = model.t
    val maySync = gitSyncMaySync(shared, model)
    val accounts = model.accounts
    var url by remember { mutableStateOf("") }
    // Parsed again on every recomposition from the typed url. Null accounts count as an empty
    // list.
    val remote = GitRemote.https(url, accounts ?: emptyList())
    // remember has no key, so the fallback account is chosen once from the accounts present at
    // first composition.
    var accountId by remember { mutableStateOf(gitFallbackAccountId(accounts ?: emptyList())) }
    var message by remember { mutableStateOf("") }
    var addGitignore by remember { mutableStateOf(true) }
    var problem by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Ignores taps while a run is in flight, so a double tap never launches two git operations.
    // The old problem is cleared before each run.
    fun run(block: GitProjectModel.() -> Unit) {
        if (busy) return
        busy = true
        problem = null
        scope.launch {
            git.block()
            val err = git.lastError
            // lastError becomes the dialog's problem only when the run left no preview. An error
            // that comes with a preview is not shown here.
            if (err != null && git.preview == null) problem = err
            busy = false
        }
    }

    AlertDialog(
        onDismissRequest = { onDismiss() },
        title = { gitSyncTitle(t) },
        text = @Composable {
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val preview = git.preview
                // A finished sync replaces all other content, including the permission notice.
                if (done != null) {
                    Text("✓ " + done)
                } else if (!maySync) {
                    // Shows "?" when there is no shared project or no syncer name.
                    Footer(t.coeditGitOther(shared?.gitSyncer ?: "?"))
                } else if (git.isConnected && preview != null) {
                    Text(t.gitChanges, style = MaterialTheme.typography.titleSmall)
                    if (preview.changes.isEmpty()) Footer(t.gitNoChanges)
                    for (c in preview.changes) {
                        val marker = when (c.kind) {
                            GitChange.Kind.ADDED -> "+"
                            GitChange.Kind.DELETED -> "−"
                            GitChange.Kind.MODIFIED -> "•"
                        }
                        // MiddleEllipsis keeps both the start and the file name of long paths
                        // visible on one line.
                        Text(
                            "$marker ${ltr(c.path)}",
                            maxLines = 1,
                            overflow = TextOverflow.MiddleEllipsis,
                        )
                    }
                    // The commit message is only asked for when there is something to commit.
                    if (preview.changes.isNotEmpty()) {
                        OutlinedTextField(
                            value = message,
                            onValueChange = { v -> message = v },
                            label = { Text(t.gitCommitMessage) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    if (preview.offersGitignore) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = addGitignore,
                                onCheckedChange = { v -> addGitignore = v },
                            )
                            Text(t.gitAddGitignore)
                        }
                        Footer(t.gitGitignoreFooter)
                    }
                } else if (!git.isConnected) {
                    Text(t.gitConnect, style = MaterialTheme.typography.titleSmall)
                    UrlField(
                        value = url,
                        onValueChange = { v -> url = v },
                    )
                    // Only HTTPS remotes can be parsed; anything else leaves remote null.
                    if (url.isNotBlank() && remote == null) Footer(t.gitHttpsOnly)
                }
                // remote comes from the typed url, not the connection state, so the account choice
                // stays visible after connecting while that url still parses.
                if (done == null && maySync && remote != null) {
                    GitAccountChoice(
                        model = model,
                        remote = remote,
                        selected = accountId,
                        onSelect = { v -> accountId = v },
                    )
                }
                ProblemText(problem)
            }
        },
        confirmButton = @Composable {
            if (done != null) {
                TextButton(onClick = { onDismiss() }) { Text(t.done) }
            } else {
                val preview = git.preview
                // Order matters. Non-syncers only get Done; a preview with changes offers Sync; an
                // empty preview offers Refresh; connected without a preview only offers Close;
                // otherwise Connect.
                when {
                    !maySync -> TextButton(onClick = { onDismiss() }) {
                        Text(t.done)
                    }
                    git.isConnected && preview != null && preview.changes.isNotEmpty() ->
                        TextButton(
                            enabled = !busy,
                            onClick = { run { gitSyncPushTapped(message, addGitignore) } },
                        ) { Text(t.gitSync) }
                    git.isConnected && preview != null -> TextButton(
                        enabled = !busy,
                        onClick = { run { refresh() } },
                    ) { Text(t.refresh) }
                    git.isConnected ->
                        TextButton(onClick = { onDismiss() }) { Text(t.close) }
                    else ->
                        TextButton(
                            enabled = !busy && remote != null && accountId.isNotEmpty(),
                            onClick = { run { gitSyncConnectTapped(requireNotNull(remote), accountId) } },
                        ) { Text(t.gitConnect) }
                }
            }
        },
        dismissButton = {
            if (done == null) {
                // Cancel goes through gitSyncCloseTapped, while onDismissRequest calls onDismiss
                // directly.
                TextButton(onClick = { gitSyncCloseTapped(git, maySync, onDismiss) }) {
                    Text(t.cancel)
                }
            }
        },
    )
}
