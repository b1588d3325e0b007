package com.bradania.latex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitConflict
import com.bradania.latex.core.TextMerge
import com.bradania.latex.core.Texts

/** Resolve the conflicts with the chosen texts (disabled while there are no answers). */
@Composable
private fun ResolveButton(answers: Map<String, String>?, onAnswer: (Map<String, String>?) -> Unit, t: Texts) {
    // Resolve passes the answers as they stand. The button is disabled while they are null, so of
    // these two buttons only Cancel sends null.
    TextButton(onClick = { onAnswer(answers) }, enabled = answers != null) {
        Text(t.gitResolve)
    }
}

/** Cancel the dialog, answering with no resolutions. */
@Composable
private fun CancelButton(onAnswer: (Map<String, String>?) -> Unit, t: Texts) {
    // A null answer is how the caller tells a cancel apart from a resolution.
    TextButton(onClick = { onAnswer(null) }) { Text(t.cancel) }
}

/** The conflicts dialog title. */
@Composable
private fun ConflictsTitle(t: Texts) {
    Text(t.gitConflicts)
}

/** Take the local (ours) side of a conflict chunk, replacing the whole box. */
private fun takeOurs(
    c: GitConflict, i: Int, chunk: TextMerge.Chunk.Conflict,
    texts: SnapshotStateMap<String, List<String>>
) {
    GitConflictsDialogSet(texts, c.path, i, chunk.ours)
}

/** "This device" — the label of the button that takes the local (ours) side. */
@Composable
private fun ThisDeviceLabel(t: Texts) {
    Text(t.gitThisDevice)
}

/** Take the remote (theirs) side of a conflict chunk, replacing the whole box. */
private fun takeTheirs(
    c: GitConflict, i: Int, chunk: TextMerge.Chunk.Conflict,
    texts: SnapshotStateMap<String, List<String>>
) {
    GitConflictsDialogSet(texts, c.path, i, chunk.theirs)
}

/** "Other side" — the label of the button that takes the remote (theirs) side. */
@Composable
private fun OtherSideLabel(t: Texts) {
    Text(t.gitOtherSide)
}

/** Put both sides of a conflict chunk, ours then theirs, into the editable box. */
private fun takeBoth(
    c: GitConflict, i: Int, chunk: TextMerge.Chunk.Conflict,
    texts: SnapshotStateMap<String, List<String>>
) {
    // The two sides are joined with +, with nothing inserted between them.
    GitConflictsDialogSet(texts, c.path, i, chunk.ours + chunk.theirs)
}

/** "Both" — the label of the button that takes both sides (ours + theirs). */
@Composable
private fun BothLabel(t: Texts) {
    Text(t.gitBoth)
}

/** The editable box holding the chosen text of one conflict chunk. */
@Composable
private fun ConflictTextField(
    texts: SnapshotStateMap<String, List<String>>,
    c: GitConflict,
    i: Int
) {
    // A path not yet in the map, or an index past its list, shows an empty box instead of
    // throwing.
    val text = texts[c.path]?.getOrNull(i).orEmpty()
    // Each keystroke is written back into texts, so the box always shows the map's entry. A later
    // take button overwrites any hand edits.
    OutlinedTextField(
        value = text,
        onValueChange = { GitConflictsDialogSet(texts, c.path, i, it) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp),
        textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
    )
}
