/*
 * Three private dialogs handle Git accounts: one adds an account, signing in to GitHub with a
 * device code, one imports a repository through a saved account, and one syncs the sources with a
 * repository under an account that is not synced yet. Each dialog keeps its form in remembered
 * Compose state and runs network work in a coroutine from rememberCoroutineScope, writing results
 * back into that state so the dialog recomposes. The import and sync dialogs follow the same path:
 * confirming looks up the selected account and parses the address with model.git.parseRepo,
 * stopping early with a message on failure, then launches the model call and maps each outcome to
 * a message or a callback. Typing or picking an account clears the last message, and inputs are
 * disabled while working is true.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitHubDeviceFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// –– GitHub account choice ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

/**
 * Dialog for adding a Git account. A GitHub account is added with GitHub's device-authorization flow: a one-time code
 * is fetched, put on the clipboard and the page to enter it is opened, then the dialog waits for the authorization.
 */
@Composable
private fun GitAccountDialog(
    model: AppModel,
    gitHub: GitHubDeviceFlow,
    onSaved: (GitAccount) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every label and failure message in this dialog comes from these localized texts, read from
    // the composition local.
    val t = LocalTexts.current

    // The host being set up.
    var chosen by remember { mutableStateOf<GitHost>(GitHost.Provider(Provider.GitHub)) }

    // For "my own instance": the server address.
    var ownServer by remember { mutableStateOf("") }

    // Username and personal access token for hosts signed in with a token.
    var username by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }

    // The commit identity entered alongside the account.
    var authorName by remember { mutableStateOf("") }
    var authorEmail by remember { mutableStateOf("") }

    // Where the device-authorization handshake is up to.
    var signInState by remember { mutableStateOf<GitHubSignInState>(GitHubSignInState.Idle) }

    // The sign-in in flight, so it can be cancelled when the dialog closes or another sign-in starts.
    var signing by remember { mutableStateOf<Job?>(null) }
    // The scope is tied to this dialog's composition, so a sign-in launched from it cannot outlive
    // the dialog.
    val scope = rememberCoroutineScope()

    // Leaving the dialog midway stops waiting for the code.
    DisposableEffect(Unit) { onDispose { signing?.cancel() } }

    /** Puts the code on the clipboard and opens the page where it is entered. */
    fun openPage(code: GitHubDeviceFlow.Code) {
        // The code is copied before the page opens, so it is already on the clipboard when the
        // browser shows the entry form.
        model.platform.copyText(code.userCode)
        model.platform.openUrl(code.verificationUri)
    }

    /** Goes and gets a one-time code, opens its page, and waits while the person authorizes it in a browser. */
    fun startSignIn() {
        // Cancelling the earlier job first keeps at most one sign-in waiting at a time; Retry
        // after a failure goes through here too and asks for a fresh code.
        signing?.cancel()
        // In Starting the sign-in button stays visible but disabled, since it is enabled only in
        // Idle, so repeated taps can't start several requests.
        signInState = GitHubSignInState.Starting
        signing =
            scope.launch {
                try {
                    // Once the code arrives the state moves to Waiting, which swaps the button for
                    // the code field and its helper buttons.
                    val code = gitHub.start()
                    signInState = GitHubSignInState.Waiting(code)
                    openPage(code)

                    // This suspends until the person finishes authorizing; the saved accounts are
                    // handed to signIn along with the code.
                    val signedIn = gitHub.signIn(code, model.git.accounts)

                    // The account is saved before onSaved and onDismiss run, so the caller is
                    // notified only after the account is stored.
                    model.git.save(signedIn.account, signedIn.token)
                    onSaved(signedIn.account)
                    onDismiss()
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so that closing the dialog or switching hosts ends
                    // the job quietly; without it the generic catch below would show a failure
                    // message for a normal cancel.
                    throw cancelled
                } catch (e: Exception) {
                    // Any other error from start, signIn or save lands here and shows a localized
                    // message with a Retry button.
                    signInState = GitHubSignInState.Failed(t.gitHubSignInFailed(e))
                }
            }
    }

    fun choose(h: GitHost) {
        // Choosing the current host again does nothing, so a sign-in in progress survives. Tapping
        // GitHub while GitHub is chosen builds a new GitHost.Provider, which fails the === check
        // but matches on provider and returns.
        if (h === chosen || (h is GitHost.Provider && (chosen as? GitHost.Provider)?.provider == h.provider)) return
        chosen = h

        // A sign-in in flight belongs to the previously chosen host, so switching cancels it.
        signing?.cancel()
        signing = null
        signInState = GitHubSignInState.Idle
    }

    // This is null when the own-server option is chosen, so no provider row shows as selected
    // then.
    val provider = (chosen as? GitHost.Provider)?.provider

    // Dismissing cancels the sign-in before calling onDismiss; the DisposableEffect above also
    // cancels it when the dialog leaves composition.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = {
            signing?.cancel()
            onDismiss()
        },
    ) {
        Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.surface) {
            // Scrolling keeps the buttons reachable when the content is taller than the screen.
            val scroll = rememberScrollState()
            Column(Modifier.verticalScroll(scroll).padding(24.dp)) {
                Text(t.sources.signInWith, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(16.dp))
                // Provider rows are compared by provider rather than by instance, so a row stays
                // selected even though choose always receives a fresh GitHost.Provider.
                Provider.entries.forEach { p ->
                    AccountChoiceRow(p.label, p == provider) { choose(GitHost.Provider(p)) }
                }
                AccountChoiceRow(t.sources.ownServer, chosen is GitHost.Server) { choose(GitHost.Server) }

                Spacer(Modifier.height(8.dp))
                // Reading the state into a local lets the branches smart-cast it and reach
                // state.code and state.message.
                when (val state = signInState) {
                    is GitHubSignInState.Idle,
                    is GitHubSignInState.Starting -> {
                        // Idle and Starting share one button, which stays disabled while a code is
                        // being fetched.
                        TextButton(
                            onClick = { startSignIn() },
                            enabled = state == GitHubSignInState.Idle,
                        ) { Text(t.sources.signInWithGitHub) }
                    }

                    is GitHubSignInState.Waiting -> {
                        Text(t.sources.gitHubEnterCode, style = MaterialTheme.typography.bodyMedium)
                        // With readOnly set and an empty onValueChange, the code can be read and
                        // selected but not edited.
                        OutlinedTextField(
                            value = state.code.userCode,
                            onValueChange = {},
                            readOnly = true,
                            singleLine = true,

                            // Monospaced, so that look-alike characters are easier to tell apart.
                            textStyle =
                                MaterialTheme.typography.headlineSmall.copy(fontFamily = FontFamily.Monospace),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // These buttons repeat the two steps of openPage on demand, so the
                            // person can reopen the page or copy the code again after the
                            // automatic attempt.
                            TextButton(onClick = { model.platform.openUrl(state.code.verificationUri) }) {
                                Text(t.sources.openGithub)
                            }
                            TextButton(onClick = { model.platform.copyText(state.code.userCode) }) { Text(t.sources.copyCode) }
                        }
                        StatusLine(t.sources.gitHubWaiting, Color.Unspecified)
                    }

                    is GitHubSignInState.Failed -> {
                        StatusLine(state.message, MaterialTheme.colorScheme.error)
                        // Retry calls startSignIn again, which discards the failed job and fetches
                        // a new code.
                        TextButton(onClick = { startSignIn() }) { Text(t.sources.gitHubRetry) }
                    }
                }
            }
        }
    }
}

@Composable
private fun AccountChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    // Both the row and its radio button call onSelect, so tapping the label selects the option as
    // well.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(vertical = 2.dp),
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label)
    }
}

/** Dialog that imports a repository through one of the saved Git accounts. */
@Composable
private fun GitImportDialog(model: AppModel, onDismiss: () -> Unit, onImported: (GitAccount, GitRepo, String) -> Unit) {
    val t = LocalTexts.current
    var url by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // An empty id means no account is picked yet; canConfirm stays false until a chip is chosen.
    var accountID by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun importRepo() {
        // working is set before any checks, so each early return below has to set it back to
        // false.
        working = true
        problem = null
        // The id is looked up in the current account list, so an account removed after it was
        // picked gives the noAccount message instead of a crash.
        val account = model.git.accounts.firstOrNull { it.id == accountID } ?: run {
            working = false
            problem = t.sources.noAccount
            return
        }
        // parseRepo returns null when the address can't be used with this account; the generic
        // message is then replaced whenever the address contains "@".
        when (val repo = model.git.parseRepo(url, account)) {
            null -> {
                working = false
                problem = t.sources.notRepo

                // An address with credentials in it gets its own message.
                if (url.contains("@")) problem = t.sources.notRepoCredentials
            }

            else ->
                scope.launchWithBackGuard {
                    // ifBlank turns an empty or whitespace-only name into null, leaving the name
                    // to importRepo.
                    when (model.importRepo(repo, name.ifBlank { null }, account)) {
                        is ImportOutcome.Imported -> {
                            working = false
                            // The caller receives the account, the parsed repository and the
                            // chosen account id.
                            onImported(account, repo, accountID)
                        }

                        is ImportOutcome.Existed -> {
                            working = false
                            problem = t.sources.alreadyExists
                        }

                        is ImportOutcome.Failed -> {
                            working = false
                            problem = t.sources.importFailed
                        }
                    }
                }
        }
    }

    // Confirming needs a non-blank address and a picked account.
    WorkingDialog(
        title = t.sources.importRepo,
        working = working,
        confirmText = t.sources.importing,
        canConfirm = url.isNotBlank() && accountID.isNotEmpty(),
        onConfirm = { importRepo() },
        onDismiss = onDismiss,
    ) {
        OutlinedTextField(
            value = url,
            onValueChange = {
                url = it
                problem = null
            },
            singleLine = true,
            enabled = !working,
            label = { Text(t.sources.repoUrl) },
            placeholder = { Text(t.sources.repoUrlHint) },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            singleLine = true,
            enabled = !working,
            label = { Text(t.sources.repoNameOptional) },
            modifier = Modifier.fillMaxWidth(),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every saved account gets a chip; taps are ignored while an import runs, so the
            // account can't change under it.
            model.git.accounts.forEach { account ->
                FilterChip(
                    selected = accountID == account.id,
                    onClick = {
                        if (!working) {
                            accountID = account.id
                            problem = null
                        }
                    },
                    label = { Text(account.displayName) },
                )
            }
        }
        // The message is shown only when there is one; it is cleared by editing the address or
        // picking an account.
        problem?.let { StatusLine(it, MaterialTheme.colorScheme.error) }
    }
}

/** Dialog that syncs the sources with a repository of one of the accounts not synced yet. */
@Composable
private fun GitSyncDialog(
    model: AppModel,
    accounts: List<GitAccount>,
    syncedIds: Set<String>,
    onDismiss: () -> Unit,
    onSynced: (GitRepo, String) -> Unit,
    onMerged: (NoteSheet, NoteSheet) -> Unit,
) {
    val t = LocalTexts.current
    // Accounts already synced are left out of the choices; the list is recomputed on each
    // recomposition from the passed accounts and ids.
    val destinations = accounts.filterNot { it.id in syncedIds }
    var url by remember { mutableStateOf("") }
    var accountID by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // Adding a .gitignore is on by default; the switch value is read when sync starts and passed
    // to syncRepo.
    var addGitignore by remember { mutableStateOf(true) }
    var problem by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // acct is used only for the placeholder of the message field.
    val acct = destinations.firstOrNull { it.id == accountID }

    fun sync() {
        working = true
        problem = null
        // Both messages are cleared first, so a result from an earlier attempt doesn't stay next
        // to the new one.
        done = null
        // The lookup is against destinations, not all accounts, so an account that became synced
        // after it was picked gives the noAccount message.
        val account = destinations.firstOrNull { it.id == accountID } ?: run {
            working = false
            problem = t.sources.noAccount
            return
        }
        val remote = model.git.parseRepo(url, account) ?: run {
            working = false
            problem = t.sources.notRepo

            // An address with credentials in it gets its own message.
            if (url.contains("@")) problem = t.sources.notRepoCredentials
            return
        }
        scope.launchWithBackGuard {
            // NeedsMerge hands the local and remote sheets to onMerged without touching working or
            // the messages; every other outcome sets working back to false.
            when (val outcome = model.syncRepo(remote, account, message, addGitignore)) {
                is SyncOutcome.Synced -> {
                    working = false
                    // The rebased flag picks the message: a rebase during sync gets its own text.
                    done = if (outcome.rebased) t.sources.syncRebased else t.sources.syncDone
                    onSynced(remote, accountID)
                }

                is SyncOutcome.ConflictingBranches -> {
                    working = false
                    // The conflict message gets the remote count first, then the local one; with 3
                    // remote and 5 local sheets it receives (3, 5).
                    problem = t.sources.syncConflict(outcome.remoteSheets.size, outcome.localSheets.size)
                }

                is SyncOutcome.NeedsMerge -> onMerged(outcome.local, outcome.remote)

                is SyncOutcome.Failed -> {
                    working = false
                    problem = t.sources.syncFailed
                }
            }
        }
    }

    WorkingDialog(
        title = t.sources.addViaSync,
        working = working,
        confirmText = t.sources.syncing,
        canConfirm = url.isNotBlank() && accountID.isNotEmpty(),
        onConfirm = { sync() },
        onDismiss = onDismiss,
    ) {
        OutlinedTextField(
            value = url,
            onValueChange = {
                url = it
                problem = null
                done = null
            },
            singleLine = true,
            enabled = !working,
            label = { Text(t.sources.repoUrl) },
            modifier = Modifier.fillMaxWidth(),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only accounts not yet synced get a chip, and taps are ignored while a sync runs.
            destinations.forEach { account ->
                FilterChip(
                    selected = accountID == account.id,
                    onClick = {
                        if (!working) {
                            accountID = account.id
                            problem = null
                            done = null
                        }
                    },
                    label = { Text(account.displayName) },
                )
            }
        }
        // The placeholder shows the picked account's display name, else the first of all passed
        // accounts, else nothing.
        OutlinedTextField(
            value = message,
            onValueChange = { message = it },
            singleLine = true,
            enabled = !working,
            label = { Text(t.sources.syncMessage) },
            placeholder = { Text(acct?.displayName ?: accounts.firstOrNull()?.displayName ?: "") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = addGitignore, onCheckedChange = { addGitignore = it })
            Spacer(Modifier.width(8.dp))
            Text(t.sources.syncGitignore, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A problem shows in the error color and a success in the default color; sync clears both
        // before each attempt.
        problem?.let { StatusLine(it, MaterialTheme.colorScheme.error) }
        done?.let { StatusLine(it, Color.Unspecified) }
    }
}
