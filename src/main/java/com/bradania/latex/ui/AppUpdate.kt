/*
 * Renders the app-update screens with Compose: a full-screen block that offers an update and an
 * optional quit button, and a dialog that offers an update the user can postpone. Both read the
 * update state from model.updates and their strings from LocalTexts.current. Every button hands
 * its action back to that same updates object, through update() or dismissNotice(). The dialog
 * stays hidden while the onboarding intro is visible or while updates.notice is null.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Fills the whole screen, so it is meant to be shown instead of the normal content rather than on
 * top of it.
 */
@Composable
fun AppUpdateBlock(model: AppModel, onQuit: (() -> Unit)?) {
    val texts = LocalTexts.current
    val updates = model.updates
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // BoxWithConstraints supplies maxHeight, the viewport height. The inner Box uses it as a
        // minimum height so short content is centred vertically, while tall content grows past it
        // and scrolls.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // Caps the column at 480dp so the text stays readable on wide screens. On narrower
                // screens fillMaxWidth takes the full width minus 24dp padding per side.
                Column(
                    Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 48.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = texts.updateRequiredTitle,
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.semantics { heading() },
                    )
                    Text(
                        text = updates.message(texts),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    Button(
                        onClick = { updates.update() },
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        Text(texts.update)
                    }
                    // The quit button is shown only when the caller supplies a handler.
                    if (onQuit != null) {
                        TextButton(onClick = onQuit) {
                            Text(texts.quit)
                        }
                    }
                }
            }
        }
    }
}

/** A dismissible prompt for an update that is available but not required. */
@Composable
fun AppUpdateNotice(model: AppModel) {
    val texts = LocalTexts.current
    val updates = model.updates
    // Suppresses the dialog while the intro is on screen. It can appear once introVisible turns
    // false and the function recomposes.
    if (model.onboarding.introVisible) return
    val notice = updates.notice ?: return
    // Confirming calls dismissNotice() first and then update(notice), passing the captured notice.
    // When notice.version is null, text is null and the dialog shows only its title and buttons.
    AlertDialog(
        onDismissRequest = { updates.dismissNotice() },
        confirmButton = {
            TextButton(onClick = {
                updates.dismissNotice()
                updates.update(notice)
            }) { Text(texts.update) }
        },
        dismissButton = {
            TextButton(onClick = { updates.dismissNotice() }) { Text(texts.later) }
        },
        title = { Text(texts.updateAvailableTitle) },
        text = notice.version?.let { { Text(texts.updateAvailableBody(it)) } },
    )
}
