/*
 * Shows the account sheet as a dialog whose content depends on whether a session exists. Signed
 * out, it goes from an address, to a sent code, to a sign-in; signed in, it shows the plan and the
 * account actions. Every server call goes through the local act, which holds the shared busy and
 * problem state, so only one call runs at a time and a failure lands under the fields. The email,
 * sentTo, code, problem and confirmation state are all remembered, so they start empty each time
 * the sheet enters composition. planStatus turns the plan and the entitlement's dates into the
 * one-line status.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The account: signed out, an e-mail address gets a sign-in code and the code signs in; signed
 * in, the plan, managing the subscription, signing out and deleting the account. A failure is
 * told under the fields and leaves the sheet open. [onSignedIn] runs once a sign-in succeeded,
 * before the sheet closes.
 */
@Composable
fun AccountSheet(model: AppModel, onDismiss: () -> Unit, onSignedIn: () -> Unit = {}) {
    val t = LocalTexts.current
    val account = model.account
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    // The address the last code went to; null until one was sent.
    val sentTo = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    // True while an act call runs; it disables every button and blocks dismissing the dialog.
    var busy by remember { mutableStateOf(false) }
    // The delete button only sets this flag; deletion itself runs from the confirmation dialog
    // below.
    var confirmDelete by remember { mutableStateOf(false) }

    // One call at a time: the buttons wait while it runs, and its failure is shown by
    // showAccountProblem. Leaving the sheet cancels it, which is no failure.
    fun act(block: suspend () -> Unit) {
        // act does not check busy itself; the buttons' enabled = !busy is what keeps a second call
        // from starting.
        busy = true
        // Clears the last failure so a retry does not show an old message.
        problem.value = null
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                // CancellationException is an Exception, so without this rethrow the catch below
                // would report it as a problem.
                throw cancelled
            } catch (e: Exception) {
                showAccountProblem(e, t, problem)
            } finally {
                // Runs after success, failure and cancellation alike, so the buttons never stay
                // disabled.
                busy = false
            }
        }
    }

    // Read on each recomposition; whether it is null decides the signed-in or signed-out content,
    // buttons included.
    val session = account.session
    // A snapshot of sentTo; once it is non-null the sheet moves to the code step.
    val to = sentTo.value
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(t.account) },
        text = {
            Column(Modifier.widthIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (session != null) {
                    Text(t.signedInAs(ltr(session.email)), style = MaterialTheme.typography.bodyLarge)
                    Footer(planStatus(t, account))
                    // A subscription, running or lapsed, is managed on the store's own page.
                    if (account.entitlement?.plus != null) {
                        // Runs through act, so a failure to open the page is shown like any other
                        // account problem.
                        OutlinedButton(onClick = { act { openManageUrl(model, account) } }, enabled = !busy) {
                            Text(t.manageSubscription)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { act { signOutAccount(account) } }, enabled = !busy) {
                            Text(t.signOut)
                        }
                        TextButton(onClick = { confirmDelete = true }, enabled = !busy) {
                            Text(t.deleteAccount, color = MaterialTheme.colorScheme.error)
                        }
                    }
                } else {
                    Text(t.introSignIn, style = MaterialTheme.typography.bodyMedium)
                    OutlinedTextField(
                        email.value,
                        {
                            email.value = it
                            // Another address needs its own code.
                            sentTo.value = null
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text(t.accountEmail) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    )
                    // The code field appears only after a code was sent, and it disappears again
                    // when the address is edited.
                    if (to != null) {
                        Text(t.codeSentTo(ltr(to)), style = MaterialTheme.typography.bodyMedium)
                        OutlinedTextField(
                            code.value,
                            { code.value = it },
                            Modifier.fillMaxWidth(),
                            enabled = !busy,
                            label = { Text(t.signInCode) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        )
                    }
                }
                // Sits below both branches, so failures show whether signed in or not.
                ProblemText(problem.value)
            }
        },
        confirmButton = {
            when {
                // Signed in, the confirm button only closes the sheet; the account actions have
                // their own buttons above.
                session != null -> TextButton(onClick = onDismiss) { Text(t.done) }
                // The address is trimmed before sending, and a blank one keeps the button
                // disabled; sendSignInCode is handed sentTo and code along with it.
                to == null -> Button(
                    onClick = {
                        act { sendSignInCode(model, email.value.trim(), t.language.id, sentTo, code) }
                    },
                    enabled = !busy && email.value.isNotBlank(),
                ) { BusyLabel(busy, t.sendCode) }
                else -> Button(
                    onClick = { act { confirmSignIn(model, to, code.value, onSignedIn, onDismiss) } },
                    enabled = !busy && code.value.isNotBlank(),
                ) { BusyLabel(busy, t.signIn) }
            }
        },
        dismissButton = {
            if (session == null) Row {
                if (to != null) {
                    TextButton(
                        onClick = {
                            act {
                                // Resends to to, the address the last code went to, not to
                                // whatever the field holds.
                                requestSignInCode(model, to, t.language.id)
                                // Reached only when the request did not throw, so a failed resend
                                // keeps the code already typed.
                                code.value = ""
                            }
                        },
                        enabled = !busy,
                    ) { Text(t.newCode) }
                }
                // Disabled while busy, matching onDismissRequest, so the sheet cannot close in the
                // middle of a call.
                TextButton(onClick = onDismiss, enabled = !busy) { Text(t.cancel) }
            }
        },
    )
    if (confirmDelete) {
        ConfirmDialog(
            title = t.deleteAccountTitle,
            body = t.deleteAccountBody,
            confirm = t.deleteAccount,
            destructive = true,
            onConfirm = { act { deleteAccount(account) } },
            onDismiss = { confirmDelete = false },
        )
    }
}

/** The plan in a few words: its name, with the date a trial or a subscription runs to. */
internal fun planStatus(t: Texts, account: AccountModel): String {
    // For example, PLUS with plusUntil set gives the Plus title, " · ", and the paid-through date;
    // without a date, only the title.
    val e = account.entitlement
    return when (account.plan) {
        Plan.FREE -> t.planFree
        // A trial with no end date falls back to the Pro title.
        Plan.TRIAL -> e?.trialEnds?.let { t.statusTrial(t.dateTime(it)) } ?: t.proTitle
        Plan.PRO -> t.proTitle
        Plan.PLUS -> e?.plusUntil?.let { t.plusTitle + " · " + t.paidThrough(t.dateTime(it)) } ?: t.plusTitle
    }
}
