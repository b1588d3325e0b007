/*
 * Takes a highlight, cites the paper together with that highlight through refs, and then runs
 * onDismiss.
 */
package com.bradania.latex.ui

import com.bradania.family.Paper
import com.bradania.latex.core.BradaniaPaper

internal class CiteHighlightAction(
    private val refs: ProjectReferences,
    private val p: BradaniaPaper,
    private val onDismiss: () -> Unit,
) : (Paper.Highlight) -> Unit {
    override fun invoke(h: Paper.Highlight) {
        refs.cite(p, h)
        onDismiss()
    }
}
