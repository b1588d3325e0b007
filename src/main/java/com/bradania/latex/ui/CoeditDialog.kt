/*
 * Runs the co-editing dialog for one project session. Unshared, it explains sharing and offers a
 * start button; shared, it hands off to CoeditDialogShared, which shows status, owner-only invites
 * and requests, members, the Git keeper switch and leaving. Every relay action runs through one
 * act, built by coeditDialogActRef over shared busy, problem and plans state; setting plans opens
 * the plans dialog. The dialog keeps its own copy of session.coedit and reads it again after
 * starting, leaving or stopping. coeditMemberWhere builds the online notes shown under each
 * member.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditPresence
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.RelayState
import com.bradania.latex.core.instantOf
import kotlinx.coroutines.CoroutineScope

/**
 * Editing a project together: start sharing it, copy an invite link, approve or decline requests,
 * remove members, choose who syncs with Git, and leave or stop sharing. Opened from the project
 * screen.
 */
@Composable
fun CoeditDialog(model: AppModel, session: ProjectSession, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val coediting = model.coediting
    val scope = rememberCoroutineScope()
    // Shared with act; it disables the buttons and blocks dismissing while an action runs.
    val busy = remember { mutableStateOf(false) }
    // An empty string means no problem; it becomes null just before ProblemText.
    val problem = remember { mutableStateOf("") }
    // Handed to act's builder, so an action refused for the plan can raise the plans dialog.
    val plans = remember { mutableStateOf(false) }
    // Remembered with scope and t as keys, so a change of language rebuilds act with the new
    // texts.
    val act = remember(scope, t) { coeditDialogActRef(scope, busy, problem, t, plans) }
    // The session's co-edit project is plain state, so the dialog reads it again after each action.
    var project by remember { mutableStateOf(session.coedit) }

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            if (project == null) {
                TextButton(
                    onClick = {
                        act {
                            // After saving and attaching, the session holds the new project, and
                            // the next line reads it into the dialog.
                            coeditDialogSaveAndAttach(session, coediting, scope)
                            project = session.coedit
                        }
                    },
                    enabled = !busy.value,
                ) { BusyLabel(busy.value, t.coeditStart) }
            } else {
                // Once shared there is only Done; dismissButton is null in this state.
                TextButton(onDismiss, enabled = !busy.value) { Text(t.done) }
            }
        },
        dismissButton = if (project == null) {
            { TextButton(onDismiss, enabled = !busy.value) { Text(t.cancel) } }
        } else {
            null
        },
        title = { Text(t.coedit) },
        text = {
            Column(
                Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A local val is needed for the smart cast, since project is a delegated var.
                val shared = project
                if (shared == null) {
                    Text(t.coeditAbout)
                    Footer(t.coeditPrivacy)
                } else {
                    // The callback reads session.coedit again after a leave or stop, which
                    // switches the dialog back to its unshared view.
                    CoeditDialogShared(model, session, shared, scope, busy.value, act) { project = session.coedit }
                }
                ProblemText(problem.value.ifEmpty { null })
            }
        },
    )
    // A refusal for the plan opens the plans, at Plus, which editing together comes with.
    if (plans.value) {
        PlansDialog(model, focus = "plus", onDismiss = { plans.value = false })
    }
}

/** The shared project: its status, invites, requests, members, the Git keeper, and leaving. */
@Composable
private fun CoeditDialogShared(
    model: AppModel,
    session: ProjectSession,
    project: CoeditProject,
    scope: CoroutineScope,
    busy: Boolean,
    act: (suspend () -> Unit) -> Unit,
    onDetached: () -> Unit,
) {
    val t = LocalTexts.current
    // Collected as state, so the status line and the ended branch follow the relay without
    // reopening the dialog.
    val status by project.status.collectAsState()
    // Requests, members and invites are read from the relay state; collecting it recomposes on change.
    val relayState by project.relayState.collectAsState()
    val presence by project.presence.collectAsState()
    var copied by remember { mutableStateOf(false) }
    // The account id and display name of the member whose removal waits for confirmation; null
    // shows no dialog.
    var removing by remember { mutableStateOf<Pair<String, String>?>(null) }
    var leaving by remember { mutableStateOf(false) }
    // The keeper lives in the project's documents, which are no state: read again after a change.
    var gitRole by remember(project) { mutableStateOf(project.gitRole) }
    val ended = status is CoeditProject.Status.Ended

    StatusLine(t.coeditStatus(status), if (ended) MaterialTheme.colorScheme.error else Color.Unspecified)
    // The project's own problem flow, put in words, shown apart from the dialog's problem.
    project.problem.collectAsState().value?.let { ProblemText(t.describeCoedit(it)) }

    if (ended) {
        // Nothing is left to lose: leaving only forgets the project on this device.
        TextButton({ act { coeditDialogLeaveAndDetach(project, session, scope); onDetached() } }, enabled = !busy) {
            Text(t.coeditLeave)
        }
        // An ended project shows only its status and the leave button.
        return
    }

    // Invites and join requests are shown only to the owner.
    if (project.isOwner) {
        SettingsSection(t.coeditInvites) {
            // copied is never reset here, so the label stays "copied" while this composable stays
            // composed.
            TextButton(
                { act { copyInviteLink(model, project); copied = true } },
                enabled = !busy,
            ) { Text(if (copied) t.copied else t.coeditCopyLink) }
            relayState?.invites.orEmpty().forEach { invite ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Shows the raw expiresAt text when instantOf cannot read it as an instant.
                    val until = instantOf(invite.expiresAt)?.let { t.dateTime(it) } ?: invite.expiresAt
                    Text(until, Modifier.weight(1f).padding(end = 12.dp))
                    TextButton({ act { sharedProjectRevoke(project, invite) } }, enabled = !busy) { Text(t.coeditRevoke) }
                }
            }
            Footer(t.coeditInvitesFooter)
        }

        // Reading relayState first ties the list to relay updates; with no relay state yet, there
        // are no requests.
        val requests = relayState?.let { project.requests }.orEmpty()
        if (requests.isNotEmpty()) {
            SettingsSection(t.coeditRequests) {
                requests.forEach { request ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f).padding(end = 12.dp)) {
                            Text(ltr(request.email))
                            Footer(
                                when {
                                    // A request from another device is labelled as such before its
                                    // verified state is checked.
                                    request.anotherDevice -> t.coeditAnotherDevice
                                    request.verified -> t.coeditVerified
                                    else -> t.coeditUnverified
                                },
                            )
                        }
                        TextButton({ act { declineRequest(project, request) } }, enabled = !busy) { Text(t.coeditDecline) }
                        TextButton({ act { approveRequest(project, request) } }, enabled = !busy) { Text(t.coeditApprove) }
                    }
                }
            }
        }
    }

    // The members section appears only once a relay state is known.
    relayState?.let { rs ->
        SettingsSection(t.coeditMembers) {
            val people = project.people
            rs.members.forEach { member ->
                val name = member.devices.firstNotNullOfOrNull { people[it.device] } ?: member.account
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f).padding(end = 12.dp)) {
                        Text(ltr(name))
                        // The notes are "you" and "owner" where they apply, then the online notes,
                        // joined with " · "; an offline member who is neither has no footer.
                        val notes = listOfNotNull(
                            t.coeditYou.takeIf { member.account == project.state.account },
                            t.coeditOwner.takeIf { member.account == rs.owner },
                        ) + coeditMemberWhere(t, member, presence)
                        if (notes.isNotEmpty()) Footer(notes.joinToString(" · "))
                    }
                    // The owner removes others; nobody removes the owner.
                    if (project.isOwner && member.account != rs.owner) {
                        // Only stores who to remove; coeditDialogRemoveMember runs after the
                        // confirmation below.
                        TextButton({ removing = member.account to name }, enabled = !busy) { Text(t.coeditRemove) }
                    }
                }
            }
        }
    }

    SettingsSection(null) {
        // When another person keeps Git, only their address shows ("?" without one); otherwise the
        // switch turns this device's keeping on or off.
        when (val role = gitRole) {
            is CoeditProject.GitRole.Other -> Footer(t.coeditGitOther(role.email ?: "?"))
            else -> {
                SettingSwitch(t.coeditGitKeeper, role == CoeditProject.GitRole.Keeper) {
                    // Called directly rather than through act, so it neither sets busy nor reports
                    // into problem; gitRole is read again right after.
                    setGitKeeper(project, it)
                    gitRole = project.gitRole
                }
                Footer(t.coeditGitKeeperFooter)
            }
        }
    }

    // Owners stop sharing and others leave; both go through the same confirmation, with words
    // chosen by isOwner.
    TextButton({ leaving = true }, enabled = !busy) {
        Text(if (project.isOwner) t.coeditStop else t.coeditLeave, color = MaterialTheme.colorScheme.error)
    }

    removing?.let { (account, name) ->
        ConfirmDialog(
            title = t.coeditRemoveTitle(name),
            body = t.coeditRemoveBody,
            confirm = t.coeditRemove,
            destructive = true,
            onConfirm = { act { coeditDialogRemoveMember(project, account) } },
            onDismiss = { removing = null },
        )
    }
    if (leaving) {
        ConfirmDialog(
            title = if (project.isOwner) t.coeditStopTitle else t.coeditLeaveTitle,
            body = if (project.isOwner) t.coeditStopBody else t.coeditLeaveBody,
            confirm = if (project.isOwner) t.coeditStop else t.coeditLeave,
            destructive = true,
            onConfirm = { act { coeditDialogLeaveAndDetachDialog(project, session, scope); onDetached() } },
            onDismiss = { leaving = false },
        )
    }
}

/** Where [member] is while one of its devices is online: "Online", then the file and line its presence carries. */
internal fun coeditMemberWhere(t: Texts, member: RelayState.Member, presence: Map<String, CoeditPresence>): List<String> {
    // Uses the first of the member's devices that has a presence entry; with none online the
    // member gets no online notes.
    val here = member.devices.firstNotNullOfOrNull { presence[it.device] } ?: return emptyList()
    // The file and line are each optional; listOfNotNull drops whichever the presence lacks.
    return listOfNotNull(t.coeditOnline, here.file?.let(::ltr), here.line?.let(t.lineN))
}
