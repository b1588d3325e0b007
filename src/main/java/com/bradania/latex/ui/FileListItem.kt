/*
 * Draws one row of the file list for the given index, reading the selected file, the main file and
 * the dirty flag from the shared session. Tapping the row runs an OpenFileAction, which opens that
 * file in the session and then calls onOpen.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class FileListItem(
    private val items: List<String>,
    private val session: ProjectSession,
    private val onOpen: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        val selected = file == session.selected
        // Keyed on session, file and callback, so the click handler stays the same object across
        // recompositions until one of them changes.
        val open = remember(session, file, onOpen) { OpenFileAction(session, file, onOpen) }

        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = open)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Long names are cut in the middle, so both the start and the end of a name stay
            // visible on one line.
            Text(
                // The project's main file is marked with a star.
                text = (if (file == session.main) "★ " else "") + file,
                modifier = Modifier.weight(1f),
                color = if (selected) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.MiddleEllipsis,
                maxLines = 1,
            )
            // The dot shows unsaved changes only on the selected row. Other rows never show it,
            // even while the session is dirty.
            if (selected && session.dirty) {
                Text("●", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
