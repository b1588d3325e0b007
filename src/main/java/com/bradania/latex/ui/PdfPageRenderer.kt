/*
 * Renders one PDF page at a given pixel width into shared image state.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun renderPdfPage(
    document: PdfDocument,
    index: Int,
    widthPx: Int,
    image: MutableState<ImageBitmap?>,
) {
    // A failed render stores null, so the previously shown image is cleared.
    image.value = runCatching { document.render(index, widthPx) }.getOrNull()
}
