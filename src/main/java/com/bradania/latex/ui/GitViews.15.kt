package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitConflict
import com.bradania.latex.core.TextMerge
import com.bradania.latex.core.Texts

// Body of the conflicts dialog: each conflict with its side texts and its choice controls.
@Composable
private fun GitConflictsContent(
  t: Texts,
  conflicts: List<GitConflict>,
  texts: SnapshotStateMap<String, String>,
  keepsMine: SnapshotStateMap<String, Boolean>,
) {
  Column(
    Modifier.widthIn(max = 640.dp).verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text(t.gitConflictsHint)
    conflicts.forEach { c ->
      HorizontalDivider()
      Text(
        ltr(c.path),
        style = MaterialTheme.typography.titleSmall,
      )
      // Copied to a local so the null check below holds for the later uses.
      val merge = c.text
      if (merge != null) {
        // The index counts only conflict chunks, so i is a chunk's position among the conflicts of
        // this file, not among all chunks; texts updates and chunkNote both key on it.
        merge.chunks.filterIsInstance<TextMerge.Chunk.Conflict>().forEachIndexed { i, chunk ->
          Side(t.gitThisDevice, chunk.ours)
          Side(t.gitOtherSide, chunk.theirs)
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // chooseOurs is called while composing and returns the click handler; it does not run
            // on the click itself.
            OutlinedButton(onClick = chooseOurs(c, i, chunk, texts)) { oursLabel(t) }
            OutlinedButton(onClick = chooseTheirs(c, i, chunk, texts)) { theirsLabel(t) }
            OutlinedButton(onClick = chooseBoth(c, i, chunk, texts)) { bothLabel(t) }
          }
          // Shown left-to-right regardless of the surrounding layout direction.
          CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            chunkNote(texts, c, i)
          }
        }
      } else {
        // No text merge: choose one whole file.
        for ((mine, data) in listOf(true to c.ours, false to c.theirs)) {
          // Both rows write the same path key, so picking one clears the other; with no entry yet,
          // neither is selected.
          Row(
            Modifier.fillMaxWidth().clickable { keepsMine[c.path] = mine },
            verticalAlignment = Alignment.CenterVertically,
          ) {
            RadioButton(
              selected = keepsMine[c.path] == mine,
              onClick = { keepsMine[c.path] = mine },
            )
            Column {
              Text(if (mine) t.gitThisDevice else t.gitOtherSide)
              // A null side means that side deleted the file.
              if (data == null) Footer(t.gitDeleted)
            }
          }
        }
      }
    }
  }
}
