package com.bradania.latex.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.bradania.latex.ui.PdfDocument
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * A PDF rendered on the desktop by PDFBox.
 *
 * Every render runs on the default dispatcher, serialised behind one lock.
 */
class PdfBoxDocument(file: File) : PdfDocument {
    private val doc: PDDocument = Loader.loadPDF(file)
    private val renderer = PDFRenderer(doc)
    private val lock = Mutex()

    override val pageCount: Int get() = doc.numberOfPages

    override fun pageSize(index: Int): Pair<Float, Float> {
        val page = doc.getPage(index)
        val box = page.cropBox
        // A page turned by a quarter or three quarters swaps width and height.
        return if (page.rotation % 180 == 0) box.width to box.height
        else box.height to box.width
    }

    override suspend fun render(index: Int, widthPx: Int): ImageBitmap? = withContext(Dispatchers.Default) {
        // Renders share one PDFRenderer, so the lock lets only one run at a time.
        lock.withLock {
            val width = pageSize(index).first
            // The scale maps PDF points to pixels, using the width after rotation. For example, a
            // page 612 points wide rendered at 1224 px gives a scale of 2.
            val scale = widthPx / width
            renderer.renderImage(index, scale, ImageType.RGB).toComposeImageBitmap()
        }
    }

    override fun close() = doc.close()
}
