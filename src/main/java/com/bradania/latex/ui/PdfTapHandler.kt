/*
 * Reports taps on a drawn PDF page as page-point coordinates, using the page's width in points.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PdfTapHandler(
    private val wPt: Float,
    private val onTap: (Double, Double) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            // Converts the tap position from pixels to page points.
            val scale = size.width / wPt
            onTap((offset.x / scale).toDouble(), (offset.y / scale).toDouble())
        }
    }
}
