package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.AIFix
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.Texts

// Shows one AI fix suggestion with its explanation, its optional diff and its action buttons.
@Composable
private fun Suggestion(
    model: AppModel,
    fixes: AIFixModel,
    issue: CompileIssue,
    entry: AIFixModel.Entry,
    s: AIFix.Suggestion,
    applied: Boolean,
    onCompile: () -> Unit,
) {
    val t = LocalTexts.current
    val small = MaterialTheme.typography.bodySmall
    Text("✦ ${t.aiSuggestion(entry.via)}", style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    entry.filing?.let { Footer(it) }
    Text(s.explanation, style = MaterialTheme.typography.bodyMedium)
    // Buttons and diff appear only for suggestions with edits; explanation-only suggestions show
    // just the text.
    if (s.edits) {
        AIFixDiff(s)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Only one button set is shown at a time: once applied, the suggestion offers undo
            // instead of applying again.
            if (applied) {
                TextButton(onClick = { fixes.undo(issue, t) }) { suggestionUndoContent(t, this) }
            } else {
                TextButton(onClick = { fixes.apply(issue, t) }) {
                    suggestionApplyContent(t, this)
                }
                // Compilation runs only when apply returns true, so a failed apply never triggers
                // a compile.
                TextButton(onClick = { if (fixes.apply(issue, t)) onCompile() }) {
                    suggestionApplyCompileContent(t, this)
                }
            }
        }
    }
    // The report link appears only when the region carries mainland rules with a report URL.
    val reportUrl = model.ai.router.region.mainlandRules?.reportUrl
    if (reportUrl != null) {
        TextButton(onClick = { model.platform.openUrl(reportUrl) }) {
            suggestionReportContent(t, small, this)
        }
    }
}

@Composable
private fun suggestionUndoContent(t: Texts, scope: RowScope) = scope.run {
    // The icon has no content description because the label beside it names the action.
    Icon(Icons.AutoMirrored.Filled.Undo, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(t.undoFix)
}

@Composable
private fun suggestionApplyContent(t: Texts, scope: RowScope) = scope.run {
    Icon(Icons.Filled.Build, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(t.applyAndCheck)
}

@Composable
private fun suggestionApplyCompileContent(t: Texts, scope: RowScope) = scope.run {
    Icon(Icons.Filled.PlayArrow, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(t.applyCompileAction)
}

@Composable
private fun suggestionReportContent(t: Texts, small: TextStyle, scope: RowScope) = scope.run {
    Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(14.dp))
    Spacer(Modifier.width(4.dp))
    Text(t.reportBadOutput, style = small)
}
