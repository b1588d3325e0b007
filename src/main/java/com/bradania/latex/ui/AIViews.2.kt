package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.AIBlocked
import com.bradania.latex.core.CompileIssue

/**
 * Card that shows a compile issue's AI fix state: the ask button, the
 * running request, the answered or applied suggestion, or the failure.
 */
@Composable
fun AIFixCard(
    model: AppModel,
    fixes: AIFixModel,
    issue: CompileIssue,
    onPlans: () -> Unit,
    onSettings: () -> Unit,
    onCompile: () -> Unit,
) {
    val ai = model.ai
    // Returns before any state is remembered, so nothing is shown or kept while the fix is not
    // offered.
    if (!ai.fixOffered) return
    val t = LocalTexts.current
    // Keyed on the issue, so a block reason shown for one issue is cleared when the card is reused
    // for another.
    val blocked = remember(issue) { mutableStateOf<AIBlocked?>(null) }
    val entry = fixes.entries[issue]

    @Composable
    fun askButton() {
        OutlinedButton(onClick = {
            when (val why = ai.blockReason) {
                // Sends the whole current document text and all known problems, not just the
                // selected issue.
                null -> fixes.ask(model.editor.text.toString(), model.problems, issue, ai.text)
                else -> if (why == AIBlocked.NO_PLAN) onPlans() else blocked.value = why
            }
        }) { Text(t.aiAskAi) }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        when (val phase = entry?.phase) {
            null -> {
                askButton()
                // The block footer appears only while the issue has no entry. Once a request
                // exists, its phase replaces the footer.
                blocked.value?.let { reason ->
                    Footer(
                        when (reason) {
                            AIBlocked.DEVICE_UNAVAILABLE -> t.aiDeviceUnavailable
                            else -> t.aiNeedsSetup
                        },
                    )
                    TextButton(onClick = onSettings) { Text(t.aiSettings) }
                }
            }

            AIFixModel.Phase.Asking -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SmallSpinner()
                Text(
                    text = t.aiAsking(entry.via),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = { fixes.cancel(issue) }) { Text(t.aiCancel) }
            }

            is AIFixModel.Phase.Answered ->
                Suggestion(model, fixes, issue, entry, phase.suggestion,
                    applied = false, onCompile = onCompile)

            is AIFixModel.Phase.Applied ->
                Suggestion(model, fixes, issue, entry, phase.suggestion,
                    applied = true, onCompile = onCompile)

            is AIFixModel.Phase.Failed -> {
                Text(
                    text = phase.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                askButton()
            }
        }
        // An answered suggestion keeps the ask button so the user can ask again. Asking and
        // Applied never show it.
        entry?.let { e ->
            if (e.phase is AIFixModel.Phase.Answered) {
                askButton()
            }
            e.note?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The sent prompt starts collapsed and is tracked separately for each issue.
            val viewing = remember(issue) { mutableStateOf(false) }
            val label = if (viewing.value) "▾ " + t.aiSent else "▸ " + t.aiSent
            Text(
                text = label,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.clickable(onClick = { viewing.value = !viewing.value }).padding(vertical = 2.dp),
            )
            if (viewing.value) {
                // Lets the user select and copy the exact prompt that was sent.
                SelectionContainer {
                    Text(
                        text = e.prompt,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
