package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Project
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta

/**
 * Joining a shared project from an invite link: paste it, check what it is, ask to join, then open
 * the joined project. The library opens it from Join, or with a link that arrived from outside.
 */
@Composable
fun CoeditJoinDialog(model: AppModel, initialLink: String, onOpened: (Project) -> Unit, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val coediting = model.coediting
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf("") }
    val plans = remember { mutableStateOf(false) }
    val act = remember(scope, t) { coeditDialogActRef(scope, busy, problem, t, plans) }
    val text = remember { mutableStateOf(initialLink) }
    // What the checked link joins; a new text has to be checked again.
    val found = remember { mutableStateOf<Pair<CoeditInvite, CoeditInviteMeta>?>(null) }

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            val invite = found.value
            if (invite == null) {
                TextButton(
                    { act { coeditJoinCheck(coediting, text, found) } },
                    enabled = !busy.value && coeditJoinDialogText(text).isNotEmpty(),
                ) { BusyLabel(busy.value, t.coeditCheck) }
            } else {
                TextButton(
                    { act { coeditJoinAndClose(coediting, invite.first, invite.second, model, onDismiss, onOpened) } },
                    enabled = !busy.value,
                ) { BusyLabel(busy.value, t.coeditRequestJoin) }
            }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy.value) { Text(t.cancel) } },
        title = { Text(t.coeditJoin) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = {
                        text.value = it
                        coeditJoinDialogSetFound(found, null)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(t.coeditJoinHint) },
                    singleLine = true,
                    enabled = !busy.value,
                )
                found.value?.let { (_, meta) ->
                    Text(meta.name, style = MaterialTheme.typography.titleMedium)
                    Text(t.coeditOwnerIs(ltr(meta.owner)))
                    Footer(t.coeditJoinFooter)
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
