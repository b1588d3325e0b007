/*
 * Draws one outline entry as a clickable row in a lazy list; the object itself is the item lambda,
 * called with the list scope and an index into items. Tapping moves the session to the entry's
 * file and offset, then calls onJump. The row shows an optional kind tag, then the title styled by
 * the entry's kind.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.OutlineItem
import com.bradania.latex.core.Texts

internal class OutlineItemContent(
    private val items: List<Any?>,
    private val session: ProjectSession,
    private val onJump: () -> Unit,
    private val texts: Texts,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every index passed in must hold an OutlineItem; any other value throws
        // ClassCastException.
        val item = items[index] as OutlineItem
        // Start padding worked through: depth 0 gives 12dp, and depth 2 gives 12 + 28 = 40dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { session.jumpToOffset(item.file, item.offset); onJump() }
                // Indentation grows with the outline depth
                .padding(start = (12 + 14 * item.depth).dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A null tag leaves out the prefix; otherwise two spaces separate it from the title.
            val tag = texts.kind(item.kind)
            if (tag != null) Text(
                tag + "  ",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            // An empty title falls back to the label, or to an empty string if the label is null.
            // Headings use the larger body style, and headings at level 2 or lower are also
            // semibold. Equations are set in monospace, and the text direction follows the
            // content.
            Text(
                item.title.ifEmpty { item.label.orEmpty() },
                style = (if (item.kind.heading) MaterialTheme.typography.bodyMedium
                else MaterialTheme.typography.bodySmall).copy(textDirection = TextDirection.Content),
                fontWeight = if (item.kind.level <= 2 && item.kind.heading) FontWeight.SemiBold
                else null,
                fontFamily = if (item.kind == OutlineItem.Kind.EQUATION) FontFamily.Monospace
                else null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
