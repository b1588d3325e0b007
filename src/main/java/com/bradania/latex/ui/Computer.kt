/*
 * Compose settings screens for pairing this device with another computer and for letting this
 * computer accept such pairings. ComputerSection shows the current pairing from a ComputerLink or
 * opens ComputerPairingDialog. That dialog lists names reported by the platform finder, and takes
 * either a scanned offer or a picked name plus six digits; both routes go through pair, so
 * progress, failure text and closing work the same way. ComputerHostSection drives a
 * ComputerHostModel through its switch, status and paired-device list, and opens a pairing window
 * that ComputerWindowDialog shows as a QR image with a countdown. After any pairing change the
 * code calls ai.changed(), and both sections read ai.revision.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import com.bradania.latex.core.ComputerError
import com.bradania.latex.core.ComputerLink
import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.core.Texts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** "Your own computer": the pairing button, and the paired computer once there is one. */
@Composable
fun ComputerSection(model: AppModel, link: ComputerLink) {
    val t = LocalTexts.current
    val ai = model.ai
    // Read so the section recomposes when the AI settings change.
    ai.revision
    // Set by the pair button and cleared by the dialog's onDismiss; the dialog exists only while
    // this is true.
    var pairing by remember { mutableStateOf(false) }
    // Runs once each time the section enters composition; ai.changed() is called only when
    // refresh() returns true.
    LaunchedEffect(Unit) {
        if (link.refresh()) ai.changed()
    }
    SettingsSection(t.aiOwnComputer) {
        // Read during composition, so a null pairing shows the pair button and anything else shows
        // the computer name and the unpair button.
        val paired = link.pairing
        if (paired != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    t.computerPaired,
                    modifier = Modifier.weight(1f),
                )
                Text(paired.computerName, fontWeight = FontWeight.SemiBold)
            }
            // forget() runs before ai.changed(), so anything reacting to the change already sees
            // no pairing.
            TextButton(
                onClick = {
                    link.forget()
                    ai.changed()
                },
            ) { Text(t.computerUnpair) }
        } else {
            Button(onClick = { pairing = true }) { Text(t.computerPair) }
        }
        Footer(t.computerHowTo)
    }
    if (pairing) ComputerPairingDialog(model, link, onDismiss = { pairing = false })
}

/** Collect (browse) -> pick -> enter the code -> pair. */
@Composable
fun ComputerPairingDialog(
    model: AppModel,
    link: ComputerLink,
    onDismiss: () -> Unit,
) {
    val t = LocalTexts.current
    val finder = model.platform.computerFinder

    // Plain MutableState holders rather than delegated vars, because pair() receives and writes
    // working and problem directly.
    val names = remember { mutableStateOf<List<String>>(emptyList()) }
    val picked = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Browse only for as long as the dialog is open.
    DisposableEffect(finder) {
        // finder may be null; then browse is never called, names stays empty and the searching
        // spinner below stays on screen.
        BrowsingDisposer(finder?.browse { names.value = it })
    }

    // The scanner may be null (see scan?.let below), in which case no scan button appears. Only a
    // Found result starts a pairing; NotOurs and Unavailable just set the problem text, and
    // Cancelled leaves everything as it was.
    val scan = model.platform.rememberPairingScanner { result ->
        when (result) {
            is PairingScan.Found ->
                pair(scope, working, problem, t, model, onDismiss) { pairOffer(link, result) }
            PairingScan.NotOurs -> problem.value = t.computerNotOurs
            PairingScan.Unavailable -> problem.value = t.computerScanUnavailable
            PairingScan.Cancelled -> Unit
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(t.cancel) }
        },
        title = { Text(t.computerPair) },
        text = {
            Column(
                modifier =
                    Modifier
                        .widthIn(max = 520.dp)
                        .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(t.computerHowTo, style = MaterialTheme.typography.bodyMedium)
                scan?.let { scan ->
                    OutlinedButton(onClick = scan, enabled = !working.value) {
                        Text(t.computerScan)
                    }
                }

                Text(t.computerPickPc, style = MaterialTheme.typography.bodyMedium)
                // The spinner shows only while the list is empty and disappears with the first
                // reported name.
                if (names.value.isEmpty()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        SmallSpinner()
                        Footer(t.computerSearching)
                    }
                }
                for (name in names.value) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The code is cleared on every pick, so digits typed for one
                                // computer are never sent with another.
                                picked.value = name
                                code.value = ""
                            }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = picked.value == name, onClick = null)
                        // Only the display text goes through computerName; the raw name is what is
                        // stored in picked and passed to pairWithLink.
                        Text(ComputerProtocol.computerName(name), modifier = Modifier.padding(start = 8.dp))
                    }
                }

                // Shown only once a computer is picked. The field keeps digits and at most six of
                // them, so typing or pasting "12a-3456789" leaves "123456".
                picked.value?.let { chosen ->
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { typed -> code.value = typed.filter { it.isDigit() }.take(6) },
                        label = { Text(t.computerCodePrompt(ComputerProtocol.computerName(chosen))) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Enabled only with exactly six digits and no attempt running. The code state
                    // itself, not its current text, is handed to pairWithLink.
                    Button(
                        onClick = {
                            pair(scope, working, problem, t, model, onDismiss) { pairWithLink(link, chosen, code) }
                        },
                        enabled = !working.value && code.value.length == 6,
                    ) { Text(t.computerPairButton) }
                }
                if (working.value) SmallSpinner()
                ProblemText(problem.value)
            }
        },
    )
}

/** Shared by scanning and typing the code: shows progress, reports a failure, and
 *  closes the dialog on success. */
private fun pair(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    t: Texts,
    model: AppModel,
    onDismiss: () -> Unit,
    how: suspend () -> Unit,
) {
    // working is set and any earlier problem text cleared before the action starts, so the scan
    // and pair buttons are disabled and stale errors disappear at once.
    working.value = true
    problem.value = null
    launchAction(
        scope,
        onError = { problem.value = pairingProblem(t, it) },
        onDone = { working.value = false },
    ) {
        // Order matters: if how() throws, neither ai.changed() nor onDismiss() runs, so the dialog
        // stays open. The onError lambda turns the failure into text, and the onDone lambda clears
        // working.
        how()
        model.ai.changed()
        onDismiss()
    }
}

/** The text shown for a failed pairing attempt. */
fun pairingProblem(
    t: Texts,
    error: Throwable,
): String =
    when (error) {
        // Only these two errors get specific text; every other Throwable falls through to the
        // unreachable message.
        ComputerError.WindowClosed -> t.computerWindowClosed
        ComputerError.CodeRejected -> t.computerCodeWrong
        else -> t.computerUnreachable
    }

/** "This computer": hosting for other devices, its status, and the paired devices. */
@Composable
fun ComputerHostSection(
    model: AppModel,
    host: ComputerHostModel,
) {
    val t = LocalTexts.current
    // Read so the section recomposes when the AI settings change.
    model.ai.revision
    // Controls ComputerWindowDialog; set only together with host.openWindow().
    var pairing by remember { mutableStateOf(false) }

    SettingsSection(t.hostTitle) {
        SettingSwitch(
            label = t.hostSwitch,
            checked = host.on,
            onCheckedChange = TurnComputerHost(host),
        )
        Footer(t.hostFooter)

        // Status, math and local details and the start button appear only while hosting is on; the
        // paired-device list below is shown either way.
        if (host.on) {
            when (val status = host.status) {
                is ComputerHostModel.Status.Listening -> {
                    Footer(t.hostListening(status.address))
                    // Firewall hint for the desktop systems.
                    when (model.platform.client.os) {
                        "windows" -> Footer(t.hostFirewallWindows)
                        "linux" -> Footer(t.hostFirewallLinux(status.port))
                        else -> Unit
                    }
                }
                ComputerHostModel.Status.Opening -> SmallSpinner()
                ComputerHostModel.Status.NoNetwork -> ProblemText(t.hostNoNetwork)
                ComputerHostModel.Status.Stopped -> ProblemText(t.hostStopped)
                ComputerHostModel.Status.Failed -> ProblemText(t.hostFailed)
                ComputerHostModel.Status.Off -> Unit
            }

            Footer(if (host.mathReady) t.hostMathReady else t.hostMathMissing)
            // A null local shows the missing text instead of a name.
            Footer(host.local?.let { t.hostLocal(it.displayName) } ?: t.hostLocalMissing)
            // The start button exists only while Listening. openWindow() is called before the
            // dialog is shown; if host.window is still null when the dialog composes, its effect
            // dismisses it at once.
            if (host.status is ComputerHostModel.Status.Listening) {
                Button(
                    onClick = {
                        host.openWindow()
                        pairing = true
                    },
                ) { Text(t.hostStart) }
            }
        }

        if (host.paired.isNotEmpty()) {
            Text(t.hostDevices, style = MaterialTheme.typography.labelLarge)
            for (device in host.paired) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(device.name, modifier = Modifier.weight(1f))
                    TextButton(onClick = { host.forget(device) }) { Text(t.hostForget) }
                }
            }
        }
    }

    if (pairing) {
        // Dismissing both hides the dialog and calls closeWindow(), so the window never stays open
        // without its dialog.
        ComputerWindowDialog(model, host, onDismiss = {
            pairing = false
            host.closeWindow()
        })
    }
}

/** The pairing window: the QR offer, a countdown until it closes, and the code digits
 *  once they are revealed. Dismisses itself when the window is gone or has expired. */
@Composable
fun ComputerWindowDialog(
    model: AppModel,
    host: ComputerHostModel,
    onDismiss: () -> Unit,
) {
    val t = LocalTexts.current
    val window = host.window
    // Updated once per second by the effect below; seconds is recomputed from it on each tick.
    val now =
        remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on window, so a new window restarts the loop. With a null window the loop is skipped
    // and onDismiss runs immediately; otherwise it ticks each second until now passes expiresAt,
    // then dismisses.
    LaunchedEffect(window) {
        while (window != null && now.longValue < window.expiresAt) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
        onDismiss()
    }
    if (window == null) return
    // Whole seconds left, rounded down and never negative: 59_500 ms left shows 59, and an already
    // expired window shows 0.
    val seconds = ((window.expiresAt - now.longValue) / 1_000).toInt().coerceAtLeast(0)
    val offer = host.offer
    // The image is rebuilt only when offer changes, not on every tick. It is made at 640 and drawn
    // at 260.dp with FilterQuality.None, so scaled modules keep hard edges.
    val qr = remember(offer) { offer?.let { model.platform.qrImage(it, 640) } }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(t.cancel) }
        },
        title = { Text(t.hostStart) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (qr != null) {
                    Image(
                        bitmap = qr,
                        contentDescription = t.hostQrAlt,
                        modifier = Modifier.size(260.dp),
                        filterQuality = FilterQuality.None,
                    )
                }
                Text(
                    t.hostQr(seconds),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Footer(t.hostQrFallback)

                if (window.digitsShown) {
                    Text(
                        t.hostDigits(seconds),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        window.code.chunked(3).joinToString(" "),
                        style =
                            MaterialTheme.typography.displaySmall.copy(
                                fontFamily = FontFamily.Monospace,
                                textDirection = TextDirection.Ltr,
                            ),
                    )
                } else {
                    // Until the host marks the digits as shown, only this button appears in place
                    // of the code.
                    TextButton(onClick = ShowDigitsAction(host)) { Text(t.hostShowDigits) }
                }
            }
        },
    )
}
