package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditProject
import kotlinx.coroutines.CoroutineScope

// Body of the Git import dialog: repo URL, project name, account choice and any problem.
@Composable
internal fun GitImportDialogContent(
    remote: GitRemote?,
    t: Texts,
    model: AppModel,
    urlState: MutableState<String>,
    nameState: MutableState<String>,
    accountIdState: MutableState<String?>,
    problemState: MutableState<String?>,
) {
    // Scrollable: the dialog can be taller than the window.
    Column(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        UrlField(urlText(urlState), onChange = { urlState.value = it })
        // The URL didn't parse into a remote: show the https-only hint.
        if (urlText(urlState).isNotBlank() && remote == null) Footer(t.gitHttpsOnly)
        OutlinedTextField(
            value = nameText(nameState), onValueChange = { nameState.value = it },
            modifier = Modifier.fillMaxWidth(), label = { ImportNameLabel(t) },
            placeholder = { ImportNamePlaceholder(remote) },
            singleLine = true,
        )
        // Pick an already-connected account for the remote.
        if (remote != null) GitAccountChoice(model, remote, accountIdText(accountIdState)) { accountIdState.value = it }
        ProblemText(problemText(problemState))
    }
}

/**
 * The Sync dialog's confirm button: once a sync finished a "Done" button dismisses the
 * dialog; otherwise it's "Sync", enabled only when syncing is allowed, an account and a
 * remote are set and no git work is running.
 */
@Composable
private fun GitSyncDialogActions(
    onDismiss: () -> Unit,
    maySync: Boolean,
    account: GitAccount?,
    remote: GitRemote?,
    git: GitProjectModel,
    scope: CoroutineScope,
    t: Texts,
    session: ProjectSession,
    shared: CoeditProject?,
    model: AppModel,
    managedBib: String?,
    doneState: MutableState<String?>,
    problemState: MutableState<String?>,
    messageState: MutableState<String>,
    addGitignoreState: MutableState<Boolean>,
) {
    val doneText = syncDoneText(doneState)
    // Once a sync has recorded its done text, no further sync is offered from this dialog.
    if (doneText != null) {
        TextButton(onClick = onDismiss) { Text(t.done) }
    } else {
        // Checking git.working keeps a second sync from starting while git work from this project
        // is still running.
        val canSync = maySync && account != null && remote != null && !git.working
        // The click handler is rebuilt only when one of these keys changes. The state holders are
        // not keys, so it keeps the ones it captured when it was built.
        TextButton(enabled = canSync, onClick = remember(account, remote, scope, t, git, session, shared, model, managedBib) {
            {
                // The enabled flag only greys the button out. This check is what gives the calls
                // below a non-null account and remote.
                if (account != null && remote != null) {
                    // Clear the last problem before a new attempt so an earlier error doesn't stay
                    // on screen during this sync.
                    setSyncProblem(problemState, null)
                    scope.launchAction(
                        { showSyncFailure(t, remote, problemState, it) },
                        {},
                        { runSyncBody(git, remote, account, session, shared, model, managedBib, t, messageState, addGitignoreState, doneState) },
                    )
                }
            }
        }) { BusyLabel(git.working, t.gitSync) }
    }
}

/** The import form's typed address. */
private fun urlText(urlState: MutableState<String>): String = urlState.value

/** The import form's typed project name. */
private fun nameText(nameState: MutableState<String>): String = nameState.value

/** The id of the account chosen in the import form, if any. */
private fun accountIdText(accountIdState: MutableState<String?>): String? = accountIdState.value

/** The import form's last problem, if any. */
private fun problemText(problemState: MutableState<String?>): String? = problemState.value

@Composable
private fun ImportNameLabel(t: Texts) {
    Lbl(t.gitProjectName)
}

/** Without a typed name the project is named after the repository. */
@Composable
private fun ImportNamePlaceholder(remote: GitRemote?) {
    Text(remote?.suggestedName ?: "")
}

/** The report of the finished sync, or null while none has finished. */
private fun syncDoneText(doneState: MutableState<String?>): String? = doneState.value

private fun setSyncProblem(problemState: MutableState<String?>, problem: String?) {
    problemState.value = problem
}

/** A failed sync: its message goes to the dialog (GitSyncFailure). */
private fun showSyncFailure(t: Texts, remote: GitRemote, problemState: MutableState<String?>, e: Exception) {
    GitSyncFailure(t, remote, problemState)(e)
}

/** The sync itself (GitSyncAction). */
private suspend fun runSyncBody(
    git: GitProjectModel,
    remote: GitRemote,
    account: GitAccount,
    session: ProjectSession,
    shared: CoeditProject?,
    model: AppModel,
    managedBib: String?,
    t: Texts,
    messageState: MutableState<String>,
    addGitignoreState: MutableState<Boolean>,
    doneState: MutableState<String?>,
) {
    GitSyncAction(git, remote, account, session, shared, model, managedBib, t, messageState, addGitignoreState, doneState)()
}
