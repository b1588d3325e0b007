/*
 * On narrow layouts, switches to the PDF pane when pdfVersion is positive; a zero or negative
 * version leaves the pane as it is.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

internal fun openPdfPaneWhenNarrow(
    wide: Boolean,
    session: ProjectSession,
    paneState: MutableState<Pane>,
) {
    if (!wide && session.pdfVersion > 0) {
        paneState.value = Pane.PDF
    }
}
