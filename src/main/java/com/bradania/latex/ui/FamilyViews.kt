/*
 * Compose UI for the family code feature, built on the family state held in `AppModel`.
 * `FamilyCodeDialog` takes a typed code, sends it to `model.family.enterCode` in a coroutine and
 * shows the outcome or an error. `FamilyRefusedNotice` shows a notice for as long as
 * `family.playRefused` stays true. `FamilyCodeSection` calls `family.issueCode` and shows the
 * `family.issued` code with a copy button. Each composable keeps its own `busy` flag, which is set
 * before the work is launched and cleared in the `launchAction` second lambda, so its controls are
 * locked while a request runs.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun FamilyCodeDialog(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var outcome by remember { mutableStateOf<FamilyModel.CodeOutcome?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // `accepted` is recomputed on every recomposition, so the buttons and the field switch to the
    // finished state as soon as `enterCode` returns ACCEPTED.
    val accepted = outcome == FamilyModel.CodeOutcome.ACCEPTED

    // The lambda is remembered only against `scope`, `t` and `model`, yet it still sees the
    // current `input` and `busy`, because these are read through their State delegates each time
    // it is called. The guard stops a second request from starting while one is running, and it
    // stops a blank code from being sent by the IME Done action.
    val check = remember(scope, t, model) {
        {
            if (!busy && input.isNotBlank()) {
                busy = true
                outcome = null
                problem = null
                // The first lambda turns its argument into error text with `issuing = false`. The
                // second lambda clears `busy`, which enables the button and the field again.
                scope.launchAction(
                    { problem = t.describeFamily(it, issuing = false) },
                    { busy = false },
                ) {
                    outcome = model.family.enterCode(input)
                }
            }
        }
    }

    // A back press or a tap outside the dialog is ignored while a check is running. The else
    // branch gives both branches the `Unit` type that `onDismissRequest` expects.
    val dismiss = remember(onDismiss) {
        {
            if (!busy) {
                onDismiss()
            } else {
                Unit
            }
        }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            if (accepted) {
                // Once the code is accepted, the only way left to close the dialog is this Done
                // button, because Cancel is hidden.
                Button(onClick = onDismiss) { Text(t.done) }
            } else {
                Button(onClick = { check() }, enabled = !busy && input.isNotBlank()) {
                    BusyLabel(busy, t.familyCodeCheck)
                }
            }
        },
        dismissButton = {
            if (!accepted) {
                TextButton(onClick = onDismiss, enabled = !busy) { Text(t.cancel) }
            }
        },
        title = { Text(t.familyCodeTitle) },
        text = {
            Column(
                Modifier.widthIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(t.familyCodeBody, style = MaterialTheme.typography.bodyMedium)
                // Each edit clears `outcome` and `problem`, so a result from an earlier check is
                // never shown next to different text. The field is locked while a check runs and
                // after the code is accepted.
                OutlinedTextField(
                    value = input,
                    onValueChange = {
                        // Длина ввода ограничена 24 символами.
                        input = it.take(24)
                        outcome = null
                        problem = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !busy && !accepted,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                    label = { Text(t.familyCodeField) },
                    placeholder = { Text("XXXX-XXXX-XXXX") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrect = false,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { check() }),
                )
                // When the code is accepted the outcome text uses the primary colour and semibold
                // weight. Every other outcome uses the error colour.
                outcome?.let {
                    Text(
                        t.codeOutcome(it),
                        color = if (accepted) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                        fontWeight = if (accepted) FontWeight.SemiBold else null,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                ProblemText(problem)
            }
        },
    )
}

/** Уведомление, если Play отклонил семейный доступ. */
@Composable
fun FamilyRefusedNotice(model: AppModel) {
    val t = LocalTexts.current
    // Nothing is drawn unless the model flags a refusal. Dismissing the notice calls
    // `dismissPlayRefused`, and the notice stays up until that call makes `playRefused` false.
    if (!model.family.playRefused) return
    NoticeDialog(
        title = t.notice,
        message = t.familyPlayRefused,
        onDismiss = model.family::dismissPlayRefused,
    )
}

/** Выпуск семейного кода и показ выданного кода; скрыт, если выпускать код нельзя. */
@Composable
fun FamilyCodeSection(model: AppModel) {
    val t = LocalTexts.current
    val family = model.family
    // This return comes before the `remember` calls below. So if `canIssueCode` turns false and
    // then true again, `busy`, `copied` and `problem` start over from their initial values.
    if (!family.canIssueCode) return
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each press resets `copied`, so the copy button for a newly issued code shows the copy
        // label and not the copied label.
        OutlinedButton(onClick = {
            busy = true
            problem = null
            copied = false
            scope.launchAction(
                { problem = t.describeFamily(it, issuing = true) },
                { busy = false },
            ) {
                // Errors are described with `issuing = true`, so the message can differ from the
                // one shown when a code is entered.
                family.issueCode()
            }
        }, enabled = !busy) {
            BusyLabel(busy, t.familyCodeIssueRow)
        }
        // The code shown is read from `family.issued` and is not stored locally. It stays visible
        // until the model replaces or clears it.
        family.issued?.let { code ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.surfaceContainerHigh,
                        RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    SelectionContainer {
                        Text(
                            code.display,
                            style = MaterialTheme.typography.headlineSmall,
                            fontFamily = FontFamily.Monospace,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // The expiry line appears only when the issued code has an `expiresAt` value.
                    code.expiresAt?.let { Footer(t.familyCodeExpires(t.dateTime(it))) }
                }
                // The copy button copies `code.display`, the same string that is shown above and
                // can be selected by hand.
                TextButton(onClick = {
                    model.platform.copyText(code.display)
                    copied = true
                }) {
                    Text(if (copied) t.copied else t.copy)
                }
            }
        }
        Footer(t.familyCodeIssueFooter)
        ProblemText(problem)
    }
}
