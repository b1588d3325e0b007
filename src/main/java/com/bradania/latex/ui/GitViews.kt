/*
 * Compose dialogs for the app's git features: listing and deleting stored accounts, adding an
 * account by GitHub device sign-in or by token, importing a project from a remote, syncing a
 * project, and settling merge conflicts. Each dialog holds its form in remembered state and passes
 * those holders to small private helpers and content composables, which read and write the same
 * objects, so a change made in a child recomposes the parent. Cloning, pushing and signing in run
 * as coroutines from rememberCoroutineScope. While an import or sync runs, outside dismissal is
 * ignored and the action buttons are disabled. Conflicts come from GitProjectModel and go back
 * through its answer callback, either as a path-to-bytes map or as null.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitChange
import com.bradania.latex.core.GitConflict
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitHubDeviceFlow
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.GitSignature
import com.bradania.latex.core.Project
import com.bradania.latex.core.TextMerge
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditProject
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shows the stored accounts as a settings page, and lays GitAccountDialog over it while the adding
 * flag is set. The default gitHub argument is remembered, so one GitHubDeviceFlow instance is kept
 * for as long as this dialog stays in composition, and every add dialog opened from here uses that
 * instance.
 */
@Composable
fun GitAccountsDialog(
    model: AppModel,
    gitHub: GitHubDeviceFlow = remember { GitHubDeviceFlow() },
    onDismiss: () -> Unit,
) {
    val t = LocalTexts.current
    var adding by remember { mutableStateOf(false) }
    SettingsPage(title = t.gitAccounts, onBack = onDismiss, 0.dp) {
        gitAccountsContent(model, t) { adding = true }
    }

    // The add-account dialog is shown on top of the accounts page.
    if (adding) {
        // Nothing needs to happen here with the saved account, so onSaved is a no-op. Both
        // callbacks are remembered, so the child gets the same lambda instances on every
        // recomposition.
        val onChosenAccount = remember { { _: GitAccount -> } }
        val onCloseAdding = remember { { adding = false } }
        GitAccountDialog(
            model = model,
            gitHub = gitHub,
            onSaved = onChosenAccount,
            onDismiss = onCloseAdding,
        )
    }
}

/**
 * Turns a sign-in failure into a message. Denial and expiry each have their own text, and a
 * refusal passes its reason to gitHubFailed. Any other error falls back to its message; when that
 * message is null it falls back to the class's simple name, so a bare IOException with no message
 * becomes "IOException".
 */
private fun Texts.gitHubSignInFailed(error: Throwable): String = when (error) {
    is GitHubDeviceFlow.Failure.Denied -> gitHubDenied
    is GitHubDeviceFlow.Failure.Expired -> gitHubExpired
    is GitHubDeviceFlow.Failure.Refused -> gitHubFailed(error.reason)
    else -> gitHubFailed(error.message ?: error.javaClass.simpleName)
}

/**
 * Which account to use for this remote: pick one stored for the server, or add a
 * new one. "No account" is not offered; the first account is selected automatically.
 */
@Composable
internal fun GitAccountChoice(model: AppModel, remote: GitRemote, selected: String?, onSelect: (String?) -> Unit) {
    val t = LocalTexts.current
    var adding by remember { mutableStateOf(false) }
    // Only the accounts stored for this remote's server are offered; accounts for other servers
    // never appear in the list.
    val mine = model.git.accountsFor(remote.server)

    // Keep a real account selected: fall back to the first one when the current
    // selection is not among the server's accounts. Runs again when the server or
    // the number of accounts changes.
    LaunchedEffect(remote.server, mine.size) {
        // For example, with accounts a1 and a2 and a selection of null or of a deleted id, this
        // selects a1. With no accounts for the server, it reports null. A selection that is still
        // in the list is left as it is.
        if (mine.none { it.id == selected }) onSelect(mine.firstOrNull()?.id)
    }

    // The heading appears only when there is at least one account. The add button below is shown
    // in every case, so an empty server still gives a way forward.
    if (mine.isNotEmpty()) Text(t.gitAccount, style = MaterialTheme.typography.titleSmall)
    mine.forEach { a ->
        Row(Modifier.fillMaxWidth().selectable(a.id == selected, onClick = { onSelect(a.id) }), verticalAlignment = Alignment.CenterVertically) {
            RadioButton(a.id == selected, onClick = { onSelect(a.id) })
            Text(a.name)
        }
    }
    TextButton({ adding = true }) { Icon(Icons.Default.Add, null); Text(t.gitAddAccount) }
    // Overleaf remotes get an extra footer taken from the texts.
    if (remote.host == GitHost.OVERLEAF) Footer(t.gitOverleafPlan)

    if (adding) {
        // The add dialog is preset to this remote's host and server. A successful save reports the
        // new account's id through onSelect, so that account becomes the selection at once.
        GitAccountDialog(model, remote.host, remote.server, onSaved = { onSelect(it.id) }, onDismiss = { adding = false })
    }
}

// Dialog that imports a project from a git remote; keeps the form state and shows the dialog.
@Composable
fun GitImportDialog(model: AppModel, onOpen: (Project) -> Unit, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val scope = rememberCoroutineScope()
    val url = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val accountId = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Parsed again on every recomposition, so the confirm button's enabled state follows each
    // keystroke. A null result means the typed address did not parse as a remote.
    val remote = GitRemote.parse(importDialogUrl(url))
    // Account currently selected in the form, if any
    val account = model.git.accounts.firstOrNull { it.id == importDialogAccountId(accountId) }
    // Each slot delegates to a private helper that receives the same state holders, so the helpers
    // read and change the dialog's state directly rather than through callbacks.
    AlertDialog(
        onDismissRequest = { importDialogDismiss(onDismiss, working) },
        title = { importDialogTitle(t) },
        text = {
            importDialogText(remote, t, model, url, name, accountId, problem)
        },
        confirmButton = {
            importDialogConfirm(remote, account, scope, t, model, onDismiss, onOpen, working, problem, name)
        },
        dismissButton = { importDialogDismissButton(onDismiss, working, t) }
    )
}

/** The typed repository address. */
private fun importDialogUrl(url: MutableState<String>): String = url.value

/** The id of the account chosen in the import form, if any. */
private fun importDialogAccountId(accountId: MutableState<String?>): String? = accountId.value

/** Closing from outside is ignored while the clone runs. */
private fun importDialogDismiss(onDismiss: () -> Unit, working: MutableState<Boolean>) {
    if (!working.value) onDismiss()
}

@Composable
private fun importDialogTitle(t: Texts) {
    Text(t.gitImport)
}

@Composable
private fun importDialogText(
    remote: GitRemote?,
    t: Texts,
    model: AppModel,
    url: MutableState<String>,
    name: MutableState<String>,
    accountId: MutableState<String?>,
    problem: MutableState<String?>,
) {
    GitImportDialogContent(remote, t, model, url, name, accountId, problem)
}

/**
 * Import: clones the remote with the chosen account into a new project (GitImportAction); a failure
 * is shown in the form (GitImportFailure). Enabled once the address parses and an account is chosen.
 */
@Composable
private fun importDialogConfirm(
    remote: GitRemote?,
    account: GitAccount?,
    scope: CoroutineScope,
    t: Texts,
    model: AppModel,
    onDismiss: () -> Unit,
    onOpen: (Project) -> Unit,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    name: MutableState<String>,
) {
    TextButton(
        onClick = {
            if (remote != null && account != null) {
                // While working is true, the import and cancel buttons are disabled and outside
                // dismissal is ignored. The second lambda given to launchAction is the only place
                // that sets it back to false.
                working.value = true
                // A retry starts without the last attempt's problem.
                problem.value = null
                // The account is passed only after the null checks above, so the action always
                // gets both a parsed remote and a chosen account.
                scope.launchAction(GitImportFailure(t, remote, problem)::invoke, { working.value = false }) {
                    GitImportAction(model, remote, account, onDismiss, onOpen, name)()
                }
            }
        },
        enabled = remote != null && account != null && !working.value,
    ) { BusyLabel(working.value, t.gitImportButton) }
}

@Composable
private fun importDialogDismissButton(onDismiss: () -> Unit, working: MutableState<Boolean>, t: Texts) {
    TextButton(onDismiss, enabled = !working.value) { Text(t.cancel) }
}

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
    var done by remember { mutableStateOf<Boolean?>(null) }
    // The project's managed bibliography, when references are configured, is handed to both
    // refresh and push; otherwise null is passed.
    val managedBib = session.config.references?.bib

    // Runs once for each GitProjectModel instance. The session is saved before the refresh, so the
    // refresh works from the saved project. A failed refresh becomes the problem card instead of
    // closing the dialog. The commit message is then prefilled from the preview, and the account
    // from the one the project model reports.
    LaunchedEffect(git) {
        session.save()
        runCatching { git.refresh(managedBib) }.onFailure {
            problem = texts.gitError(it, git.remote?.host, texts.gitSyncFailed)
        }
        message = git.preview?.message.orEmpty()
        account = git.account(model.git)?.id
    }

    // A remote already bound to the project takes precedence, so the typed URL matters only while
    // the project has none.
    val remote = git.remote ?: GitRemote.parse(url)
    // Stays null until an account id is set, and the push button needs it to be non-null.
    val chosenAccount = model.git.accounts.find { it.id == account }
    val shared = session.coedit
    // Outside a shared project there is no coedit state, and syncing is always allowed.
    val maySync = shared?.maySyncGit ?: true
    AlertDialog(
        onDismissRequest = { if (!git.working) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    if (remote != null && chosenAccount != null) {
                        // Clearing the problem first means a retry does not keep showing the
                        // previous attempt's error while it runs.
                        problem = null
                        scope.launch {
                            // The session is saved again right before the push. A success sets
                            // done to true, which hides the form, shows the outcome line and
                            // relabels the dismiss button as done. A failure fills the problem
                            // card.
                            session.save()
                            runCatching { git.push(model, session, chosenAccount, remote, message, addGitignore, managedBib) }
                                .onFailure { problem = texts.gitError(it, remote.host, texts.gitSyncFailed) }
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
                // Explains syncing when the project is bound to a remote, and otherwise says that
                // there is no remote yet.
                Text(if (git.bound) texts.gitSyncIntro else texts.gitNoRemote, color = MaterialTheme.colorScheme.onSurfaceVariant)

                // Shown also without a remote: the body then asks for the repository's address.
                Column(Modifier.weight(1f, fill = false)) {
                // With weight(1f, fill = false), the body takes at most the height left by the
                // max-height limit. The problem card and status lines below it therefore stay
                // visible, and the body scrolls inside its own column.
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
                    onUrl = { url = it },
                    onAccount = { account = it },
                    onMessage = { message = it },
                    onAddGitignore = { addGitignore = it },
                )
                }
                // Shown outside the body, so refresh errors appear even without a remote.
                problem?.let { GitProblemCard(it) }
                // A true outcome shows the pushed text and a false one the pulled text; while done
                // is null, neither is shown.
                done?.let { Text(if (it) texts.gitPushed else texts.gitPulled, color = MaterialTheme.colorScheme.tertiary) }
                // The project model's status line, when it has one, shown in small muted text
                // below everything else.
                git.status?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        },
    )

    // The dialog carries the answer back to git.
    git.conflicts?.let { content ->
        GitConflictsDialog(content, git::answer)
    }
}

/** A failed attempt's message on an error-coloured card. */
@Composable
private fun GitProblemCard(problem: String) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        )
    ) {
        Text(
            problem,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}

/** The sync dialog's body: connect this folder's remote, preview what a sync
 *  changes, and the commit message. In shared projects only the configured git syncer
 *  may run it; everyone else sees who that is. */
@Composable
private fun GitSyncBody(
    git: GitProjectModel,
    texts: Texts,
    shared: CoeditProject?,
    maySync: Boolean,
    remote: GitRemote?,
    model: AppModel,
    done: Boolean?,
    message: String,
    addGitignore: Boolean,
    url: String,
    account: String?,
    onUrl: (String) -> Unit,
    onAccount: (String?) -> Unit,
    onMessage: (String) -> Unit,
    onAddGitignore: (Boolean) -> Unit,
) {
    // The branches below are checked in order, and only the first that matches renders. That order
    // is: finished, not allowed to sync, connected with a preview, then not connected. A connected
    // project whose preview is still null matches none of them and shows only the account choice.
    val t = texts
    Column(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val preview = git.preview
        if (done != null) {
            // The dialog shows the outcome under the body.
        } else if (!maySync) {
            // Other members of a shared project see the name of the configured syncer, or "?" when
            // none is recorded.
            Footer(t.coeditGitOther(shared?.gitSyncer ?: "?"))
        } else if (git.isConnected && preview != null) {
            Text(t.gitChanges, style = MaterialTheme.typography.titleSmall)
            if (preview.changes.isEmpty()) Footer(t.gitNoChanges)
            for (c in preview.changes) {
                // The marker is a single character per change kind: "+" for added, "−" for deleted
                // and "•" for modified. The when covers all three kinds, so adding a kind to
                // GitChange.Kind makes this stop compiling until it is given a marker.
                val marker = when (c.kind) {
                    GitChange.Kind.ADDED -> "+"
                    GitChange.Kind.DELETED -> "−"
                    GitChange.Kind.MODIFIED -> "•"
                }
                // Each path takes one line and is shortened in the middle, so both the top folder
                // and the file name stay readable. The path goes through ltr so it reads
                // left-to-right in right-to-left layouts.
                Text(
                    "$marker ${ltr(c.path)}",
                    maxLines = 1,
                    overflow = TextOverflow.MiddleEllipsis,
                )
            }
            // The commit message is asked for only when there is something to commit.
            if (preview.changes.isNotEmpty()) {
                OutlinedTextField(
                    value = message,
                    onValueChange = { v -> onMessage(v) },
                    label = { Text(t.gitCommitMessage) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The offer comes from the preview. The checkbox starts checked because addGitignore
            // defaults to true in the dialog.
            if (preview.offersGitignore) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = addGitignore,
                        onCheckedChange = { v -> onAddGitignore(v) },
                    )
                    Text(t.gitAddGitignore)
                }
                Footer(t.gitGitignoreFooter)
            }
        } else if (!git.isConnected) {
            Text(t.gitConnect, style = MaterialTheme.typography.titleSmall)
            UrlField(
                url = url,
                onChange = { v -> onUrl(v) },
            )
            // Only HTTPS remotes can be parsed; anything else leaves remote null.
            if (url.isNotBlank() && remote == null) Footer(t.gitHttpsOnly)
        }
        // Account choice needs a parsed remote, because accounts are filtered by the remote's
        // server. It is also hidden once a sync has finished and for members who may not sync.
        if (done == null && maySync && remote != null) {
            GitAccountChoice(
                model = model,
                remote = remote,
                selected = account,
                onSelect = { v -> onAccount(v) },
            )
        }
    }
}

/**
 * Asks for one decision for every conflicting text region and every conflicting binary file. Text
 * choices live in a map from path to a list indexed by conflict region, and binary choices in a
 * map from path to keep-mine. Both maps are remembered per conflicts list, so a new list starts
 * with no answers. The commit button stays disabled until resolve finds every decision made.
 */
@Composable
fun GitConflictsDialog(
    conflicts: List<GitConflict>,
    /** Called with the resolved path → content map when every conflict is decided (a null content
     *  deletes the file), or with null to cancel the sync. */
    onAnswer: (Map<String, ByteArray?>?) -> Unit,
) {
    val t = LocalTexts.current
    // Per text file: chosen text per conflict chunk (null = undecided).
    val texts = remember(conflicts) { mutableStateMapOf<String, List<String?>>() }
    // Per binary file: keep mine?
    val keepsMine = remember(conflicts) { mutableStateMapOf<String, Boolean>() }

    // Builds the answer map, or returns null as soon as any conflict is undecided. For example, a
    // file with merge.conflicts = 2 and choices [a] fails the size check, and [a, null] fails the
    // null check. Only [a, b] passes, and then resolved(listOf(a, b)) gives the merged text.
    fun resolve(): Map<String, ByteArray?>? {
        val out = mutableMapOf<String, ByteArray?>()
        for (c in conflicts) {
            val merge = c.text
            if (merge != null) {
                val chosen = texts[c.path].orEmpty()
                // Every chunk must be answered; unanswered chunks are null.
                if (chosen.size != merge.conflicts || !chosen.all { it != null }) return null
                // Encoded as UTF-8, not the platform default.
                out[c.path] =
                    merge.resolved(chosen.filterNotNull()).toByteArray(Charsets.UTF_8)
            } else {
                // An undecided binary file makes the whole answer null, in the same way as an
                // unanswered text region.
                val mine = keepsMine[c.path] ?: return null
                // Binary files are never merged. One side's bytes are taken whole; a side that
                // deleted the file gives null, which deletes it.
                out[c.path] = if (mine) c.ours else c.theirs
            }
        }
        return out
    }

    // Computed again on every recomposition. Reading the snapshot maps inside resolve means that
    // each choice recomposes this dialog and updates the button's enabled state.
    val answers = resolve()
    // Tapping outside does nothing. Leaving is only possible through the cancel button, which
    // answers null, or through commit.
    AlertDialog(
        onDismissRequest = { /* a decision is required */ },
        confirmButton = {
            FilledTonalButton(enabled = answers != null, onClick = { onAnswer(answers!!) }) {
                Text(t.gitMergeCommit)
            }
        },
        dismissButton = {
            TextButton(onClick = { onAnswer(null) }) { Text(t.gitMergeCancel) }
        },
        title = { Text(t.gitMergeTitle) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                conflicts.forEach { conflict ->
                    val merge = conflict.text
                    if (merge != null) {
                        // One picker per conflicting region.
                        for (index in 0 until merge.conflicts) {
                            // The index counts only the Conflict chunks, skipping chunks that
                            // merged cleanly. Index 1 therefore picks the second conflicting
                            // region even when agreed text lies between the regions.
                            val regions = merge.chunks.filterIsInstance<TextMerge.Chunk.Conflict>()[index].let { it.ours to it.theirs }
                            Card(
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                )
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    // With more than one region, the title adds the position, for
                                    // example "main.tex  (2/3)" for the second of three.
                                    Text(
                                        if (merge.conflicts > 1) "${conflict.path}  (${index + 1}/${merge.conflicts})"
                                        else conflict.path,
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                                        // A side counts as selected when the stored choice equals
                                        // that side's text. The click copies the list, pads it
                                        // with nulls up to the index and stores the copy. For
                                        // example, picking region 2 of a file with no answers yet
                                        // gives [null, null, ours].
                                        SegmentedButton(
                                            selected = texts[conflict.path]?.getOrNull(index) == regions.first,
                                            onClick = {
                                                val cur = texts[conflict.path].orEmpty().toMutableList()
                                                while (cur.size <= index) cur.add(null)
                                                cur[index] = regions.first
                                                texts[conflict.path] = cur
                                            },
                                            shape = SegmentedButtonDefaults.itemShape(0, 2),
                                        ) { Text(t.gitMergeMine, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                        // Same as the mine button, but it stores the theirs text
                                        // at this region's index.
                                        SegmentedButton(
                                            selected = texts[conflict.path]?.getOrNull(index) == regions.second,
                                            onClick = {
                                                val cur = texts[conflict.path].orEmpty().toMutableList()
                                                while (cur.size <= index) cur.add(null)
                                                cur[index] = regions.second
                                                texts[conflict.path] = cur
                                            },
                                            shape = SegmentedButtonDefaults.itemShape(1, 2),
                                        ) { Text(t.gitMergeTheirs, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                    }
                                    Spacer(Modifier.height(6.dp))
                                    // Both sides are shown in full below the picker, so the choice
                                    // is made by reading them.
                                    Side(t.gitMergeMine, regions.first)
                                    Spacer(Modifier.height(6.dp))
                                    Side(t.gitMergeTheirs, regions.second)
                                }
                            }
                        }
                    } else {
                        // A file without a text merge gets one whole-file choice instead of
                        // per-region pickers.
                        Card(
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            )
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(
                                    conflict.path,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                Text(
                                    t.gitMergeBinary,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Spacer(Modifier.height(6.dp))
                                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                                    // Neither button is selected until a choice is made, because
                                    // keepsMine has no entry for the path until a click adds one.
                                    SegmentedButton(
                                        selected = keepsMine[conflict.path] == true,
                                        onClick = { keepsMine[conflict.path] = true },
                                        shape = SegmentedButtonDefaults.itemShape(0, 2),
                                    ) { Text(t.gitMergeKeepMine, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                    SegmentedButton(
                                        selected = keepsMine[conflict.path] == false,
                                        onClick = { keepsMine[conflict.path] = false },
                                        shape = SegmentedButtonDefaults.itemShape(1, 2),
                                    ) { Text(t.gitMergeKeepTheirs, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun Side(title: String, text: String) {
    // Shows a titled block of source text. Lines are never wrapped, and a long line scrolls
    // sideways, so the text keeps its original line breaks and columns.
    Column {
        Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Source text is always laid out left-to-right, whatever the UI direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // fillMaxWidth with horizontalScroll fixes the visible width to the dialog's width,
            // and lets wider content scroll inside it.
            Text(
                text,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
                softWrap = false,
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            )
        }
    }
}

/**
 * Single-line URL input, always left-to-right, with a URI keyboard.
 */
@Composable
internal fun UrlField(
    url: String,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = url,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge
            .copy(textDirection = TextDirection.Ltr),
        label = { Text(LocalTexts.current.gitUrl) },
        placeholder = { Text("github.com/…", fontFamily = FontFamily.Monospace) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        singleLine = true,
    )
}

// –– Git account dialog ––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––––

/**
 * Dialog for adding a Git account. A GitHub account is added with GitHub's device-authorization flow: a one-time code
 * is fetched, put on the clipboard and the page to enter it is opened, then the dialog waits for the authorization.
 * Any host can instead be added with a token. [host] and [server] preselect the host of the remote being set up.
 */
@Composable
private fun GitAccountDialog(
    model: AppModel,
    host: GitHost = GitHost.GITHUB,
    server: String = "",
    gitHub: GitHubDeviceFlow = remember { GitHubDeviceFlow() },
    onSaved: (GitAccount) -> Unit,
    onDismiss: () -> Unit,
) {
    // The form's state is created here and handed to GitAccountDialogContent and saveButton, which
    // read and change the same holders.
    val t = LocalTexts.current

    // The host being set up.
    val chosen = remember { mutableStateOf(host) }

    // For "my own instance": the server address.
    val ownServer = remember { mutableStateOf(if (host == GitHost.OTHER) server else "") }

    // Username and personal access token for hosts signed in with a token.
    val username = remember { mutableStateOf("") }
    val token = remember { mutableStateOf("") }

    // The commit identity entered alongside the account.
    val authorName = remember { mutableStateOf("") }
    val authorEmail = remember { mutableStateOf("") }

    // Where the device-authorization handshake is up to.
    val signInState = remember { mutableStateOf<GitHubSignInState>(GitHubSignInState.Idle) }

    // The sign-in in flight, so it can be cancelled when the dialog closes or another sign-in starts.
    val signing = remember { mutableStateOf<Job?>(null) }
    // Sign-in jobs are launched in this scope, so they belong to the dialog's composition.
    val scope = rememberCoroutineScope()

    // Leaving the dialog midway stops waiting for the code.
    DisposableEffect(Unit) { onDispose { signing.value?.cancel() } }

    // A token is needed, and an own server needs its address.
    val ready = token.value.isNotBlank() && (chosen.value != GitHost.OTHER || ownServer.value.isNotBlank())

    // Sign-in is offered only while GitHub is the chosen host and the device flow reports it is
    // available. Any other host, or an unavailable flow, shows just the token form.
    AlertDialog(
        onDismissRequest = {
            signing.value?.cancel()
            onDismiss()
        },
        title = { addAccountLabel(t) },
        text = {
            GitAccountDialogContent(
                t, chosen.value == GitHost.GITHUB && GitHubDeviceFlow.isAvailable, scope, gitHub, model, onSaved, onDismiss,
                chosen, signing, signInState, ownServer, username, token, authorName, authorEmail,
            )
        },
        confirmButton = {
            saveButton(model, t, onSaved, onDismiss, ready, chosen, ownServer, username, authorName, authorEmail, token)
        },
        dismissButton = { cancelButton(onDismiss, t) },
    )
}

/** Puts the code on the clipboard and opens the page where it is entered. */
private fun openPage(model: AppModel, code: GitHubDeviceFlow.Code) {
    model.platform.copyText(code.userCode)
    model.platform.openUrl(code.verificationUri)
}

/** Goes and gets a one-time code, opens its page, and waits while the person authorizes it in a browser. */
internal fun startGitHubSignIn(
    scope: CoroutineScope,
    signing: MutableState<Job?>,
    signInState: MutableState<GitHubSignInState>,
    gitHub: GitHubDeviceFlow,
    model: AppModel,
    onSaved: (GitAccount) -> Unit,
    onDismiss: () -> Unit,
    t: Texts,
) {
    // Cancelling the previous job first ensures that at most one sign-in from this state writes to
    // signInState.
    signing.value?.cancel()
    // Starting disables the connect button until the code arrives or the attempt fails.
    signInState.value = GitHubSignInState.Starting
    signing.value =
        scope.launch {
            try {
                val code = gitHub.start()
                // The code is stored in the state before the page opens, so the dialog shows it
                // while the browser is in front.
                signInState.value = GitHubSignInState.Waiting(code)
                openPage(model, code)

                // Suspends until the authorization completes or fails; the stored accounts are
                // passed along with the code.
                val signedIn = gitHub.signIn(code, model.git.accounts)

                // Save, report and close happen in this order, so the caller learns of an account
                // that has already been stored.
                model.git.save(signedIn.account, signedIn.token)
                onSaved(signedIn.account)
                onDismiss()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // Any other error keeps the dialog open in the Failed state with a readable
                // message, so the connect button can be used again.
                signInState.value = GitHubSignInState.Failed(t.gitHubSignInFailed(e))
            }
        }
}

/**
 * Switches the chosen host and drops any GitHub sign-in that belonged to the previous host.
 */
private fun choose(
    chosen: MutableState<GitHost>,
    signing: MutableState<Job?>,
    signInState: MutableState<GitHubSignInState>,
    h: GitHost,
) {
    // Choosing the host that is already chosen returns early, so clicking it again does not cancel
    // a sign-in that is in progress.
    if (h === chosen.value) return
    chosen.value = h

    // A sign-in in flight belongs to the previously chosen host, so switching cancels it.
    signing.value?.cancel()
    signing.value = null
    // Resetting to Idle removes a shown code or an old failure message when the user returns to
    // GitHub later.
    signInState.value = GitHubSignInState.Idle
}

@Composable
private fun ColumnScope.gitAccountsContent(
    model: AppModel,
    t: Texts,
    onAdd: () -> Unit,
) {
    // One row for each stored account, showing its name, its server and, when it differs from the
    // fallback, its commit identity, followed by a divider.
    for (a in model.git.accounts) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(a.name)
                Footer(a.server)
                // Only show a signature line that differs from the fallback.
                if (a.signature != GitSignature.FALLBACK) {
                    // The email goes through ltr, so the angle-bracketed address keeps its order
                    // in right-to-left layouts. Long identities are shortened in the middle.
                    Text(
                        "${a.signature.name} <${ltr(a.signature.email)}>",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                    )
                }
            }
            // Deleting removes the account at once; there is no confirmation step.
            TextButton(onClick = { model.git.remove(a) }) { Text(t.delete) }
        }
        HorizontalDivider()
    }
    TextButton(onClick = { onAdd() }) { Text(t.gitAddAccount) }
    Footer(t.gitAccountsFooter)
}

/** Replace one file's conflict entry at [index], padding with nulls if the list is short. */
private fun SnapshotStateMap<String, List<String?>>.setConflictText(
    path: String,
    index: Int,
    text: String,
) {
    val list = (get(path) ?: emptyList()).toMutableList<String?>()
    // Pads with nulls so the index exists. For example, setting index 2 on a missing entry stores
    // [null, null, text]. The put replaces the list as a whole, which records the change in the
    // snapshot map.
    while (list.size <= index) list.add(null)
    list[index] = text
    put(path, list)
}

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
    // The lambda is remembered only on model and the callbacks, but it reads the state holders
    // when clicked. So it still saves the current field values, not the values from when it was
    // created.
    val save = remember(model, onSaved, onDismiss) {
        {
            // Only a self-hosted server keeps its address; the token is stored trimmed.
            val account = GitAccount.create(
                host = chosenHost(chosen),
                server = if (chosenHost(chosen) == GitHost.OTHER) ownServerText(ownServer).trim() else null,
                username = usernameText(username),
                authorName = authorNameText(authorName),
                authorEmail = authorEmailText(authorEmail),
            )
            // The token is trimmed before it is stored. ready has already ensured it is not blank.
            model.git.save(account, tokenText(token).trim())
            onSaved(account)
            onDismiss()
        }
    }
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
    signing: MutableState<Job?>,
    signInState: MutableState<GitHubSignInState>,
) {
    choose(chosen, signing, signInState, h)
}

private fun selectOtherHost(
    h: GitHost,
    chosen: MutableState<GitHost>,
    signing: MutableState<Job?>,
    signInState: MutableState<GitHubSignInState>,
) {
    choose(chosen, signing, signInState, h)
}

private fun updateOwnServer(ownServer: MutableState<String>, text: String) {
    setOwnServerText(ownServer, text)
}

@Composable
private fun serverLabel(
    t: Texts,
) {
    Text(t.gitServer)
}

private fun updateUsername(username: MutableState<String>, text: String) {
    setUsernameText(username, text)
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
    // Expects a Waiting state; any other state makes the cast throw.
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
    openPage(model, (s as GitHubSignInState.Waiting).code)
}

@Composable
private fun openPageLabel(
    t: Texts,
) {
    Text(t.gitHubOpenPage)
}

/** The host chosen in the account form. */
private fun chosenHost(chosen: MutableState<GitHost>): GitHost = chosen.value

private fun ownServerText(ownServer: MutableState<String>): String = ownServer.value

private fun setOwnServerText(ownServer: MutableState<String>, text: String) {
    ownServer.value = text
}

private fun usernameText(username: MutableState<String>): String = username.value

private fun setUsernameText(username: MutableState<String>, text: String) {
    username.value = text
}

private fun authorNameText(authorName: MutableState<String>): String = authorName.value

private fun authorEmailText(authorEmail: MutableState<String>): String = authorEmail.value

private fun tokenText(token: MutableState<String>): String = token.value

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.signInButtons(model: AppModel, s: GitHubSignInState, t: Texts) {
    // Both handlers are remembered per model and state. They cast the state to Waiting, so this
    // must only be composed while a code is being shown.
    OutlinedButton(
        onClick = remember(model, s) {
            { model.platform.copyText((s as GitHubSignInState.Waiting).code.userCode) }
        },
    ) {
        copyCodeLabel(t)
    }
    OutlinedButton(
        onClick = remember(model, s) { { openPageFromSignIn(s, model) } },
    ) {
        openPageLabel(t)
    }
}

@Composable
private fun RowScope.signInStatusLabel(s: GitHubSignInState, t: Texts) {
    // Shows the busy form of the label only while the code request is in flight.
    BusyLabel(s == GitHubSignInState.Starting, t.gitHubSignIn)
}

private fun tokenChanged(tokenState: MutableState<String>, text: String) {
    setToken(tokenState, text)
}

@Composable
private fun tokenText(t: Texts) {
    Text(t.token)
}

@Composable
private fun RowScope.makeTokenButtonText(t: Texts) {
    Text(t.gitMakeToken)
}

private fun authorNameChanged(authorNameState: MutableState<String>, text: String) {
    setAuthorName(authorNameState, text)
}

@Composable
private fun authorNameText(t: Texts) {
    Text(t.gitAuthorName)
}

private fun authorEmailChanged(authorEmailState: MutableState<String>, text: String) {
    setAuthorEmail(authorEmailState, text)
}

@Composable
private fun authorEmailText(t: Texts) {
    Text(t.gitAuthorEmail)
}

private fun setToken(tokenState: MutableState<String>, text: String) {
    tokenState.value = text
}

private fun setAuthorName(authorNameState: MutableState<String>, text: String) {
    authorNameState.value = text
}

private fun setAuthorEmail(authorEmailState: MutableState<String>, text: String) {
    authorEmailState.value = text
}

/** Body of the Git account dialog: host choice, GitHub sign-in, token and commit author fields. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GitAccountDialogContent(
    t: Texts,
    offersSignIn: Boolean,
    scope: CoroutineScope,
    gitHub: GitHubDeviceFlow,
    model: AppModel,
    onSaved: (GitAccount) -> Unit,
    onDismiss: () -> Unit,
    chosen: MutableState<GitHost>,
    signing: MutableState<Job?>,
    signInState: MutableState<GitHubSignInState>,
    ownServer: MutableState<String>,
    username: MutableState<String>,
    token: MutableState<String>,
    authorName: MutableState<String>,
    authorEmail: MutableState<String>,
) {
    // The body is capped at 520 dp wide and scrolls vertically, so the form fits on small screens.
    Column(Modifier.widthIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t.gitHost, style = MaterialTheme.typography.titleSmall)
        // One radio row for each GitHost entry. Clicking the row or the button goes through
        // choose, which cancels any sign-in when the host changes.
        GitHost.entries.forEach { h ->
            Row(modifier = Modifier.fillMaxWidth().selectable(selected = chosen.value == h, onClick = { selectHost(h, chosen, signing, signInState) }), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = chosen.value == h, onClick = { selectHost(h, chosen, signing, signInState) })
                Text(t.gitHostName(h))
            }
        }
        // Only the OTHER host asks for a server address and a username.
        if (chosen.value == GitHost.OTHER) {
            OutlinedTextField(value = ownServer.value, onValueChange = { ownServer.value = it }, modifier = Modifier.fillMaxWidth(), label = { Lbl(t.gitServer) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
            OutlinedTextField(value = username.value, onValueChange = { username.value = it }, modifier = Modifier.fillMaxWidth(), label = { Lbl(t.gitUsername) }, singleLine = true)
        }
        if (offersSignIn) {
            HorizontalDivider()
            val s = signInState.value
            // While waiting, the code is shown together with a copy button and a spinner. The
            // connect button is hidden, so a second sign-in cannot start on top of this one.
            if (s is GitHubSignInState.Waiting) {
                Text(t.gitHubEnterCode)
                // The device code is shown left-to-right regardless of the UI language.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // SelectionContainer lets the code be selected and copied by hand, in addition
                    // to the copy button.
                    SelectionContainer { Text(s.code.userCode, style = MaterialTheme.typography.headlineSmall.copy(fontFamily = FontFamily.Monospace)) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    SmallSpinner(); Footer(t.gitHubWaiting)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { model.platform.copyText(s.code.userCode) }) { Text(t.gitHubCopyCode) }
                }
            } else {
                // The button is disabled while a code is being requested. After a failure it
                // starts a fresh attempt, replacing the old job.
                OutlinedButton(onClick = {
                    startGitHubSignIn(scope, signing, signInState, gitHub, model, onSaved, onDismiss, t)
                }, enabled = s != GitHubSignInState.Starting) { Text(if (s == GitHubSignInState.Starting) t.gitHubStarting else t.gitHubConnect) }
                if (s is GitHubSignInState.Failed) ProblemText(s.problem)
            }
            HorizontalDivider()
            Text(t.gitOrToken, style = MaterialTheme.typography.titleSmall)
        }
        // The token is masked while typed; it is stored trimmed when saved.
        OutlinedTextField(value = token.value, onValueChange = { token.value = it }, modifier = Modifier.fillMaxWidth(), label = { Lbl(t.gitToken) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        // The link appears only for hosts that define a token page, and it opens through the
        // platform.
        chosen.value.tokenPage?.let { url -> TextButton(onClick = { model.platform.openUrl(url) }) { Lbl(t.gitOpenTokenPage) } }
        // Hosts that have no hint text show no footer.
        t.gitTokenHint(chosen.value)?.let { Footer(it) }
        HorizontalDivider()
        OutlinedTextField(value = authorName.value, onValueChange = { authorName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Lbl(t.gitAuthorName) }, singleLine = true)
        // The email keyboard is only an input hint; nothing here checks the address format.
        OutlinedTextField(value = authorEmail.value, onValueChange = { authorEmail.value = it }, modifier = Modifier.fillMaxWidth(), label = { Lbl(t.gitAuthorEmail) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        Footer(t.gitAuthorFooter)
    }
}

/** Resolve the conflicts with the chosen texts (disabled while there are no answers). */
@Composable
private fun ResolveButton(answers: Map<String, String>?, onAnswer: (Map<String, String>?) -> Unit, t: Texts) {
    // Passes the answers on as they are; the button stays disabled while they are null.
    TextButton(onClick = { onAnswer(answers) }, enabled = answers != null) {
        Text(t.gitResolve)
    }
}

/** Cancel the dialog, answering with no resolutions. */
@Composable
private fun CancelButton(onAnswer: (Map<String, String>?) -> Unit, t: Texts) {
    TextButton(onClick = { onAnswer(null) }) { Text(t.cancel) }
}

/** The conflicts dialog title. */
@Composable
private fun ConflictsTitle(t: Texts) {
    Text(t.gitConflicts)
}

/** Take the local (ours) side of a conflict chunk, replacing the whole box. */
private fun takeOurs(
    c: GitConflict, i: Int, chunk: TextMerge.Chunk.Conflict,
    texts: SnapshotStateMap<String, List<String?>>
) {
    texts.setConflictText(c.path, i, chunk.ours)
}

/** "This device" — the label of the button that takes the local (ours) side. */
@Composable
private fun ThisDeviceLabel(t: Texts) {
    Text(t.gitThisDevice)
}

/** Take the remote (theirs) side of a conflict chunk, replacing the whole box. */
private fun takeTheirs(
    c: GitConflict, i: Int, chunk: TextMerge.Chunk.Conflict,
    texts: SnapshotStateMap<String, List<String?>>
) {
    texts.setConflictText(c.path, i, chunk.theirs)
}

/** "Other side" — the label of the button that takes the remote (theirs) side. */
@Composable
private fun OtherSideLabel(t: Texts) {
    Text(t.gitOtherSide)
}

/** Put both sides of a conflict chunk, ours then theirs, into the editable box. */
private fun takeBoth(
    c: GitConflict, i: Int, chunk: TextMerge.Chunk.Conflict,
    texts: SnapshotStateMap<String, List<String?>>
) {
    // The two sides are joined directly, with nothing inserted between them, so ours comes first
    // and any line break between them must come from the texts themselves.
    texts.setConflictText(c.path, i, chunk.ours + chunk.theirs)
}

/** "Both" — the label of the button that takes both sides (ours + theirs). */
@Composable
private fun BothLabel(t: Texts) {
    Text(t.gitBoth)
}

/** The editable box holding the chosen text of one conflict chunk. */
@Composable
private fun ConflictTextField(
    texts: SnapshotStateMap<String, List<String?>>,
    c: GitConflict,
    i: Int
) {
    // A region with no answer yet, or a file with no list, shows an empty box. Typing stores the
    // box's text as that region's answer, so manual edits replace any side that was picked
    // earlier.
    val text = texts[c.path]?.getOrNull(i).orEmpty()
    OutlinedTextField(
        value = text,
        onValueChange = { texts.setConflictText(c.path, i, it) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp),
        textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
    )
}

// Body of the conflicts dialog: each conflict with its side texts and its choice controls.
@Composable
private fun GitConflictsContent(
  t: Texts,
  conflicts: List<GitConflict>,
  texts: SnapshotStateMap<String, List<String?>>,
  keepsMine: SnapshotStateMap<String, Boolean>,
) {
  // Lists every conflict under a divider. A text conflict shows both sides for each region, the
  // three take buttons and an editable box. A binary conflict shows a radio choice between the two
  // whole files. All choices are written into the two maps passed in.
  Column(
    Modifier.widthIn(max = 640.dp).verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text(t.gitConflictsHint)
    conflicts.forEach { c ->
      HorizontalDivider()
      Text(
        ltr(c.path),
        style = MaterialTheme.typography.titleSmall,
      )
      val merge = c.text
      if (merge != null) {
        // The index counts only conflict chunks, so i is a chunk's position among the conflicts of
        // this file, not among all chunks; the texts updates key on it.
        merge.chunks.filterIsInstance<TextMerge.Chunk.Conflict>().forEachIndexed { i, chunk ->
          Side(t.gitThisDevice, chunk.ours)
          Side(t.gitOtherSide, chunk.theirs)
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button overwrites the region's box through setConflictText, replacing whatever
            // was typed or chosen before.
            OutlinedButton(onClick = { takeOurs(c, i, chunk, texts) }) { ThisDeviceLabel(t) }
            OutlinedButton(onClick = { takeTheirs(c, i, chunk, texts) }) { OtherSideLabel(t) }
            OutlinedButton(onClick = { takeBoth(c, i, chunk, texts) }) { BothLabel(t) }
          }
          // Shown left-to-right regardless of the surrounding layout direction.
          CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            ConflictTextField(texts, c, i)
          }
        }
      } else {
        // No text merge: choose one whole file.
        for ((mine, data) in listOf(true to c.ours, false to c.theirs)) {
          // The whole row is clickable, so the label selects the side as well as the radio button
          // does.
          Row(
            Modifier.fillMaxWidth().clickable { keepsMine[c.path] = mine },
            verticalAlignment = Alignment.CenterVertically,
          ) {
            RadioButton(
              selected = keepsMine[c.path] == mine,
              onClick = { keepsMine[c.path] = mine },
            )
            Column {
              Text(if (mine) t.gitThisDevice else t.gitOtherSide)
              // A side whose content is null deleted the file, and it is marked as deleted so the
              // choice is clear.
              if (data == null) Footer(t.gitDeleted)
            }
          }
        }
      }
    }
  }
}
