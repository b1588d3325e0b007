package com.bradania.latex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitSignature
import com.bradania.latex.core.Texts

@Composable
private fun ColumnScope.accountsContent(
    model: AppModel,
    t: Texts,
    adding: MutableState<Boolean>,
) {
    for (a in model.git.accounts) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(a.name)
                Footer(a.server)
                // Only show a signature line that differs from the fallback.
                if (a.signature != GitSignature.FALLBACK) {
                    // Middle ellipsis keeps both the start of the name and the end of the address
                    // visible on one line.
                    Text(
                        "${a.signature.name} <${ltr(a.signature.email)}>",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                    )
                }
            }
            TextButton(onClick = { model.git.remove(a) }) { Text(t.delete) }
        }
        HorizontalDivider()
    }
    // This only sets the flag; whatever reads adding shows the form.
    TextButton(onClick = { adding.value = true }) { Text(t.gitAddAccount) }
    Footer(t.gitAccountsFooter)
}

/** Replace one file's conflict entry at [index], padding with nulls if the list is short. */
private fun SnapshotStateMap<String, List<String?>>.setConflictText(
    path: String,
    index: Int,
    text: String,
) {
    // Work on a copy and store it back with put, so the map entry is replaced as a whole and
    // snapshot readers see the change.
    val list = (get(path) ?: emptyList()).toMutableList<String?>()
    // Pad with nulls until index is valid, so a list [a] with index 3 becomes [a, null, null,
    // text].
    while (list.size <= index) list.add(null)
    list[index] = text
    put(path, list)
}
