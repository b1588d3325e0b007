/*
 * Cites the paper through refs, then runs onDismiss, so it can serve as a plain no-argument
 * callback.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.BradaniaPaper

internal class CiteDismissAction(
    private val refs: ProjectReferences,
    private val p: BradaniaPaper,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        refs.cite(p)
        onDismiss()
    }
}
