package com.bradania.latex.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitConflict
import com.bradania.latex.core.Texts
import kotlin.text.Charsets

@Composable
fun GitConflictsDialog(
    conflicts: List<GitConflict>,
    /** Called with the resolved path → content map when every conflict is decided. */
    onAnswer: (Map<String, ByteArray>) -> Unit,
) {
    val t = LocalTexts.current
    // Per text file: chosen text per conflict chunk (null = undecided).
    val texts = remember(conflicts) { mutableStateMapOf<String, List<String?>>() }
    // Per binary file: keep mine?
    val keepsMine = remember(conflicts) { mutableStateMapOf<String, Boolean>() }

    fun resolve(): Map<String, ByteArray>? {
        val out = mutableMapOf<String, ByteArray>()
        for (c in conflicts) {
            val merge = c.text
            if (merge != null) {
                // A path with no entry gives an empty list. That fails the size check unless
                // merge.conflicts is zero, in which case resolved() receives an empty list.
                val chosen = texts[c.path].orEmpty()
                // Every chunk must be answered; unanswered chunks are null.
                if (chosen.size != merge.conflicts || !chosen.all { it != null }) return null
                // Encoded as UTF-8, not the platform default.
                out[c.path] =
                    merge.resolved(chosen.filterNotNull()).toByteArray(Charsets.UTF_8)
            } else {
                // No entry means the user has not picked a side yet, so the whole result stays
                // null.
                val mine = keepsMine[c.path] ?: return null
                // Binary files are never merged. One side's bytes are taken whole.
                out[c.path] = if (mine) c.ours else c.theirs
            }
        }
        return out
    }

    // Recomputed on every recomposition. Reading both state maps inside resolve() makes the
    // confirm button re-enable as soon as the last choice is made.
    val answers = resolve()
    AlertDialog(
        onDismissRequest = { /* a decision is required */ },
        confirmButton = {
            FilledTonalButton(enabled = answers != null, onClick = { onAnswer(answers!!) }) {
                Text(t.gitMergeCommit)
            }
        },
        dismissButton = {
            TextButton(onClick = { onAnswer(emptyMap()) }) { Text(t.gitMergeCancel) }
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
                            // regions.first is the "mine" text and regions.second the "theirs"
                            // text, which are the values the two buttons store.
                            val regions = merge.regions(conflict.ours, conflict.theirs, index)
                            Card(
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                )
                            ) {
                                Column(Modifier.padding(12.dp)) {
                                    // The "(2/3)" suffix appears only when a file has more than
                                    // one conflicting region. A single region shows just the path.
                                    Text(
                                        if (merge.conflicts > 1) "${conflict.path}  (${index + 1}/${merge.conflicts})"
                                        else conflict.path,
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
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
                                    Side(t.gitMergeMine, regions.first)
                                    Spacer(Modifier.height(6.dp))
                                    Side(t.gitMergeTheirs, regions.second)
                                }
                            }
                        }
                    } else {
                        // Binary conflicts get one card per file with a whole-file keep choice,
                        // while text conflicts get one card per region.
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
    Column {
        Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Source text is always laid out left-to-right, whatever the UI direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // With softWrap off and a horizontal scroll, long source lines scroll sideways instead
            // of wrapping, so the columns stay aligned.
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
private fun UrlField(
    url: String,
    onChange: (String) -> Unit,
) {
    // The LTR textDirection keeps a URL's slashes and dots in order under a right-to-left UI.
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
