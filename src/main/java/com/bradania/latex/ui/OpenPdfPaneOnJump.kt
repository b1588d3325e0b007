/*
 * On narrow layouts, switches to the PDF pane when session.pdfJump is non-null; wide layouts are
 * left unchanged.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

internal fun openPdfPaneOnJump(
    wide: Boolean,
    session: ProjectSession,
    paneState: MutableState<Pane>,
) {
    if (!wide && session.pdfJump != null) {
        paneState.value = Pane.PDF
    }
}
