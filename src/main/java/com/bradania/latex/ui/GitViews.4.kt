package com.bradania.latex.ui

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitRemote
import kotlinx.coroutines.launch

/**
 * Syncs this project with a git repository: pick where, preview what would be
 * shared and resolve any conflicts.
 */
@Composable
fun GitSyncDialog(model: AppModel, session: ProjectSession, git: GitProjectModel, onDismiss: () -> Unit) {
    val texts = LocalTexts.current
    val scope = rememberCoroutineScope()
    var url by remember { mutableStateOf("") }
    var account by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf("") }
    var addGitignore by remember { mutableStateOf(true) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Null means nothing has finished yet; true means a push succeeded and false means a pull did.
    // This also turns Cancel into Done.
    var done by remember { mutableStateOf<Boolean?>(null) }
    val managedBib = session.config.references?.bib

    // Runs once per git model, not on every recomposition. The session is saved before refreshing
    // so the preview reflects the latest edits, and a failed refresh is shown as a problem instead
    // of being thrown.
    LaunchedEffect(git) {
        session.save()
        runCatching { git.refresh(managedBib) }.onFailure {
            problem = gitError(texts, it, git.remote?.host, texts.gitSyncFailed)
        }
        message = git.preview?.message.orEmpty()
        account = git.account(model.git)?.id
    }

    // A remote already bound to the project wins over the typed URL; if the URL doesn't parse,
    // remote stays null and Push stays disabled.
    val remote = git.remote ?: GitRemote.parse(url)
    val chosenAccount = model.git.accounts.find { it.id == account }
    val shared = session.coedit
    // Without a co-edit session there is nobody to ask, so syncing is allowed.
    val maySync = shared?.maySyncGit ?: true
    AlertDialog(
        onDismissRequest = { if (!git.working) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    if (remote != null && chosenAccount != null) {
                        // Clears the previous error so only this attempt's outcome is shown.
                        problem = null
                        scope.launch {
                            // Saved again right before pushing, so edits made while the dialog was
                            // open are included.
                            session.save()
                            runCatching { git.push(model, session, chosenAccount, remote, message, addGitignore, managedBib) }
                                .onFailure { problem = gitError(texts, it, remote.host, texts.gitSyncFailed) }
                                .onSuccess { done = true }
                        }
                    }
                },
                enabled = maySync && remote != null && chosenAccount != null && !git.working,
            ) { Text(texts.gitPush) }
        },
        dismissButton = { TextButton(onDismiss, enabled = !git.working) { Text(if (done != null) texts.done else texts.cancel) } },
        title = { Text((texts.gitSync)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 560.dp).scrollable(rememberScrollState(), Orientation.Vertical),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(if (git.bound) texts.gitSyncIntro else texts.gitNoRemote, color = MaterialTheme.colorScheme.onSurfaceVariant)

                if (git.bound) {
                    GitSyncBody(
                        git = git,
                        texts = texts,
                        shared = shared,
                        maySync = maySync,
                        remote = remote,
                        model = model,
                        done = done,
                        message = message,
                        addGitignore = addGitignore,
                        url = url,
                        account = account,
                        problem = problem,
                    )
                }
                // Shown outside the bound check, so refresh errors appear even without a remote.
                problem?.let { GitProblemCard(it) }
                done?.let { Text(if (it) texts.gitPushed else texts.gitPulled, color = MaterialTheme.colorScheme.tertiary) }
                git.status?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        },
    )

    // The dialog carries the answer back to git.
    git.conflicts?.let { content ->
        GitConflictsDialog(content, git::answer)
    }
}
