package com.bradania.latex.ui

import androidx.compose.ui.graphics.ImageBitmap
import java.io.Closeable

/** A compiled PDF, rendered page by page. */
interface PdfDocument : Closeable {
    /**
     * Page indexes passed to pageSize and render should stay below this count.
     */
    val pageCount: Int
    fun pageSize(index: Int): Pair<Float, Float>

    /** Renders one page to [widthPx] pixels wide; null when the page
     *  cannot be rendered. */
    suspend fun render(index: Int, widthPx: Int): ImageBitmap?
}
