/*
 * Draws one row of a lazy list of papers. It reads the paper at index and looks up its key in
 * references. It then builds the two cite callbacks, hands them to PaperRow and puts a divider
 * below the row.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradania.latex.core.BradaniaPaper
import com.bradania.latex.core.Texts

class CiteItemContent(
    private val items: List<BradaniaPaper>,
    private val references: ProjectReferences,
    private val texts: Texts,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        val key = references.keyOf(p)
        // Remembered against references, p and onDismiss, so the same callback object is kept
        // across recompositions until one of them changes.
        val onCite = remember(references, p, onDismiss) { CiteDismissAction(references, p, onDismiss) }
        val onCiteHighlight = remember(references, p, onDismiss) { CiteHighlightAction(references, p, onDismiss) }
        PaperRow(
            p,
            key,
            texts,
            onCite,
            onCiteHighlight,
        )
        HorizontalDivider()
    }
}
