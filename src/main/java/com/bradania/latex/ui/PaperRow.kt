/*
 * Draws one library entry as a clickable block. The title, byline, cite key and retraction flag
 * sit beside a Cite button, and the paper's highlights are listed below. Clicks on the paper and
 * on a passage reach the caller through separate callbacks.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradania.family.Paper
import com.bradania.latex.core.BradaniaPaper
import com.bradania.latex.core.Texts

/**
 * One paper of the library in the cite list: its title, authors and year, the key it is cited
 * by ([key]) and a retraction mark. The row or its Cite button cites it; a marked passage under
 * it cites that passage with its page.
 */
@Composable
fun PaperRow(
    paper: BradaniaPaper,
    key: String,
    texts: Texts,
    onCite: () -> Unit,
    onCiteHighlight: (Paper.Highlight) -> Unit,
) {
    // The whole block cites the paper, so a tap anywhere outside a passage has the same effect as
    // the Cite button.
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onCite).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weighted so the text takes the spare width and the Cite button keeps its natural
            // size at the end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // An untitled paper falls back to its citeKey, so the row is never blank.
                Text(
                    paper.title.ifEmpty { paper.citeKey },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Content),
                )
                // Authors and year on one line; either may be missing.
                val by = listOfNotNull(paper.shortAuthors, paper.paper.year?.toString()).joinToString(" · ")
                // When both author and year are missing, the joined string is empty and no line is
                // drawn.
                if (by.isNotEmpty()) {
                    Text(by, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        ltr(key),
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Shown in the error colour beside the key, so a retracted paper is flagged
                    // before it is cited.
                    if (paper.retracted) {
                        Text(
                            texts.refsRetracted,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            // Calls the same onCite as a tap on the row.
            TextButton(onClick = onCite) { Text(texts.refsCite) }
        }
        // The reader's marked passages, each citable as a quotation.
        for (h in paper.paper.highlights) {
            // The passage's own clickable takes the tap before the outer one, so it cites the
            // highlight rather than the paper. The page label is preferred, with the page number
            // as fallback.
            Text(
                "${texts.quotedTitle(h.text)} — ${h.pageLabel ?: h.page}",
                Modifier.fillMaxWidth().clickable { onCiteHighlight(h) }.padding(start = 12.dp, top = 2.dp, bottom = 2.dp),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall.copy(textDirection = TextDirection.Content),
            )
        }
    }
}
