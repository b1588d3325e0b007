/*
 * Shows a file's saved versions, how each one differs from the editor text, and the settings for
 * how much history is kept. HistoryDialog loads the version list off the main thread. Tapping an
 * entry stores it in local state, and VersionDialog then takes the list's place; going back clears
 * that state. VersionDialog compares the version with the editor's current text, and a confirmed
 * restore hands the loaded data to the session and then closes the whole history flow.
 * HistorySettingsDialog re-applies the limits and measures disk usage whenever they change, and
 * size formats the byte counts it shows.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.FileVersion
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.LineDiff
import com.bradania.latex.core.Texts
import com.bradania.latex.core.versions
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Version history of one file; each entry opens what changed in that version. */
@Composable
fun HistoryDialog(
    model: AppModel,
    session: ProjectSession,
    file: String,
    onDismiss: () -> Unit,
) {
    val t = LocalTexts.current
    // Starts as null, which shows the spinner, and reloads whenever file changes; the version list
    // is read on the IO dispatcher so the UI thread never waits on storage.
    val versions = produceState<List<FileVersion>?>(null, file) {
        value = withContext(Dispatchers.IO) { session.versionSources.versions(file) }
    }
    // While this holds a version, the list dialog is not composed at all, so only one AlertDialog
    // is on screen at a time.
    val shown = remember { mutableStateOf<FileVersion?>(null) }
    val showPlans = remember { mutableStateOf(false) }
    val opened = shown.value
    if (opened != null) {
        // onRestored is this dialog's own onDismiss, so a restore closes the whole history rather
        // than returning to the list.
        VersionDialog(session, file, opened, onBack = { shown.value = null }, onRestored = onDismiss)
    } else {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(t.historyTitle) },
            text = {
                Column(Modifier.widthIn(max = 560.dp)) {
                    Text(
                        file,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge.copy(textDirection = TextDirection.Content),
                    )
                    val list = versions.value
                    when {
                        list == null -> SmallSpinner()
                        list.isEmpty() -> {
                            Text(
                                t.historyEmpty, style = MaterialTheme.typography.titleSmall,
                                modifier = Modifier.padding(top = 12.dp),
                            )
                            // Without Pro, the Pro message is shown whatever the setting is; with
                            // Pro, the reason depends on whether keeping history is switched on.
                            val reason = if (!model.hasPro) t.historyEmptyPro
                            else if (model.settings.keepsHistory) t.historyEmptyKept
                            else t.historyEmptyOff
                            Text(
                                reason, style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            if (!model.hasPro) {
                                TextButton(onClick = { showPlans.value = true }) { Text(t.seePlans) }
                            }
                        }
                        else -> LazyColumn(Modifier.heightIn(max = 420.dp)) {
                            // The when that picks the icon yields a value, so it must be
                            // exhaustive: a new Origin kind needs a branch here and in origin()
                            // below.
                            itemsIndexed(list) { _, version ->
                                ListItem(
                                    headlineContent = {
                                        Text(t.dateTime(Instant.ofEpochSecond(version.at)))
                                    },
                                    supportingContent = { Text(t.origin(version.origin), maxLines = 2) },
                                    leadingContent = {
                                        Icon(
                                            when (version.origin) {
                                                is FileVersion.Origin.Device -> Icons.Outlined.History
                                            },
                                            null,
                                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    },
                                    modifier = Modifier.clickable { shown.value = version },
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = onDismiss) { Text(t.done) } },
        )
    }
    // Only the empty-history button sets showPlans, and the plans dialog is composed after the
    // list so it stacks on top of it.
    if (showPlans.value) PlansDialog(model, focus = "pro", onDismiss = { showPlans.value = false })
}

/** Describes how a version came about. */
private fun Texts.origin(origin: FileVersion.Origin): String = when (origin) {
    is FileVersion.Origin.Device -> when (origin.reason) {
        HistoryStore.Reason.SAVE -> historySaved
        HistoryStore.Reason.COMPILE -> historyCompiled
        HistoryStore.Reason.OPEN -> historyOpened
        HistoryStore.Reason.OUTSIDE -> historyOutside
        // A restore that has no restoredFrom time shows a dash instead of a date.
        HistoryStore.Reason.RESTORE -> historyRestored(
            origin.restoredFrom?.let { dateTime(Instant.ofEpochSecond(it)) } ?: "—",
        )
    }
}

/** Shows how one version differs from the text now in the editor, and offers
    to restore it. */
@Composable
private fun VersionDialog(
    session: ProjectSession,
    file: String,
    version: FileVersion,
    onBack: () -> Unit,
    onRestored: () -> Unit,
) {
    val t = LocalTexts.current
    // Keyed on version, so the editor text is captured once per opened version and edits made
    // meanwhile don't change the diff; missing text compares as empty, so every line of the
    // version shows as a change.
    val now = remember(version) { session.text(file).orEmpty() }
    // loadVersion builds the comparison on the IO dispatcher; null means still loading, and any
    // result that is not Loaded.Diff counts as unreadable.
    val loaded = produceState<Loaded?>(null, version) {
        value = withContext(Dispatchers.IO) { loadVersion(session, version, now) }
    }
    val confirming = remember { mutableStateOf(false) }
    val loadedDiff = loaded.value as? Loaded.Diff
    AlertDialog(
        onDismissRequest = onBack,
        title = { Text(t.dateTime(Instant.ofEpochSecond(version.at))) },
        text = {
            Column(Modifier.widthIn(max = 720.dp)) {
                val diff = loaded.value
                when {
                    diff == null -> SmallSpinner()
                    loadedDiff == null -> Text(t.historyUnreadable)
                    // No hunks means the version matches the editor text, and the restore button
                    // is disabled in this case too.
                    loadedDiff.hunks.isEmpty() -> Text(t.historySame)
                    else -> {
                        Footer(t.historyDiff)
                        // Diff text stays selectable for copying.
                        SelectionContainer {
                            Column(
                                Modifier.heightIn(max = 480.dp)
                                    .verticalScroll(rememberScrollState())
                                    .padding(top = 8.dp),
                            ) {
                                // The dots go between hunks, never before the first one, marking
                                // unchanged lines that were left out between changes.
                                loadedDiff.hunks.forEachIndexed { index, hunk ->
                                    if (index > 0) Text(
                                        "⋯", Modifier.padding(vertical = 2.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    hunk.lines.forEach { DiffLine(it) }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = loadedDiff != null && loadedDiff.hunks.isNotEmpty(),
                onClick = { confirming.value = true },
            ) { Text(t.restoreVersion) }
        },
        dismissButton = { TextButton(onClick = onBack) { Text("‹ " + t.historyTitle) } },
    )
    // The restore passes pending.data, which came from the same load as the diff the user
    // reviewed, together with the file and the version.
    val pending = loadedDiff
    // The confirmation only appears once a diff has loaded, so a restore can't start from the
    // spinner or the unreadable state.
    if (confirming.value && pending != null) {
        ConfirmDialog(
            title = t.restoreTitle,
            body = t.restoreBody,
            confirm = t.restoreVersion,
            onConfirm = { session.restore(pending.data, file, version); onRestored() },
            onDismiss = { confirming.value = false },
        )
    }
}

@Composable
private fun DiffLine(line: LineDiff.Line) {
    // Each kind gets a mark and a row tint; the top byte of each Color is alpha, for example 0x24
    // is 36 of 255, so changed rows get only a faint wash.
    val (mark, tint) = when (line.kind) {
        LineDiff.Line.Kind.SAME -> " " to Color.Transparent
        LineDiff.Line.Kind.REMOVED -> "−" to Color(0x24E53935)
        LineDiff.Line.Kind.ADDED -> "+" to Color(0x2943A047)
    }
    Row(
        Modifier.fillMaxWidth().background(tint).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val number = MaterialTheme.typography.bodySmall.copy(
            fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr,
        )
        // The old and new line numbers each show blank when null; the fixed 36dp width keeps both
        // columns aligned whether or not a number is present.
        Text(
            line.old?.toString() ?: "", Modifier.width(36.dp), textAlign = TextAlign.End,
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = number,
        )
        Text(
            line.new?.toString() ?: "", Modifier.width(36.dp), textAlign = TextAlign.End,
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = number,
        )
        // Monospace and forced left-to-right keep the source lines readable and aligned even when
        // the interface runs right to left.
        Text(
            "$mark ${line.text}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall
                .copy(fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr),
        )
    }
}

/** Settings for how much history is kept, with its disk usage and a way to delete it all. */
@Composable
fun HistorySettingsDialog(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val settings = model.settings
    val scope = rememberCoroutineScope()
    val usage = remember { mutableStateOf<Long?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    val showPlans = remember { mutableStateOf(false) }
    // Runs on open and again whenever the limits change; limits are applied before usage is
    // measured, so the figure shown already reflects anything pruned.
    LaunchedEffect(settings.historyLimits) {
        model.applyHistoryLimits()
        usage.value = withContext(Dispatchers.IO) { model.historyUsage() }
    }
    SettingsPage(t.historyTitle, onDismiss, 10.dp) {
        SettingSwitch(t.historyKeep, settings.keepsHistory, settings::changeKeepsHistory)
        SettingChoice(
            t.historyDays, AppSettings.HISTORY_DAYS, settings.historyDays,
            settings::changeHistoryDays,
            label = t.daysN,
        )
        // shl 20 turns megabytes into bytes: 5 becomes 5 × 1,048,576 = 5,242,880, which size then
        // renders back as "5 MB".
        SettingChoice(
            t.historyLimit, AppSettings.HISTORY_MEGABYTES, settings.historyMegabytes,
            settings::changeHistoryMegabytes,
            label = { size(t, it.toLong() shl 20) },
        )
        Footer(t.historyFooter)
        if (!model.hasPro) {
            Footer(t.historyProFooter)
            TextButton(onClick = { showPlans.value = true }) { Text(t.seePlans) }
        }
        SettingsSection(null) {
            // An ellipsis shows until the first measurement arrives from the effect above.
            SettingValue(
                t.historyUsage, usage.value?.let { size(t, it) } ?: "…",
            )
            TextButton(onClick = { confirmDelete.value = true }) {
                Text(t.historyDeleteAll, color = MaterialTheme.colorScheme.error)
            }
        }
    }
    if (confirmDelete.value) {
        ConfirmDialog(
            title = t.historyDeleteTitle, body = t.historyDeleteBody,
            confirm = t.historyDeleteAll, destructive = true,
            onConfirm = { scope.launch { model.deleteAllHistory(); usage.value = model.historyUsage() } },
            onDismiss = { confirmDelete.value = false },
        )
    }
    if (showPlans.value) PlansDialog(model, focus = "pro", onDismiss = { showPlans.value = false })
}

internal fun size(t: Texts, bytes: Long): String {
    // Bytes become binary megabytes. At 1000 MB or more, the value is divided by 1024 again and
    // shown as GB: 1,610,612,736 bytes is 1536 MB, which shows as "1.5 GB".
    val mb = bytes / (1024.0 * 1024.0)
    // The "0.#" pattern keeps at most one decimal and drops a trailing zero, using the locale's
    // decimal separator: 524,288 bytes shows as "0.5 MB", and exactly 2 MB shows as "2 MB".
    val number = DecimalFormat("0.#", DecimalFormatSymbols.getInstance(t.locale))
    return if (mb >= 1000) "${number.format(mb / 1024)} GB" else "${number.format(mb)} MB"
}
