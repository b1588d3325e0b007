package com.bradania.latex.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize

import com.bradania.latex.core.PixelRect

import kotlin.math.min
import kotlin.math.roundToInt

/** The canvas's placement of the image: scaled to fit and centred. */
internal class Fit(bitmap: ImageBitmap, size: IntSize) {
    /**
     * The floor keeps scale positive on a zero-size canvas, e.g. 0×0 gives 0.001, not 0.
     */
    val scale: Float = min(size.width.toFloat() / bitmap.width, size.height.toFloat() / bitmap.height)
        .coerceAtLeast(0.001f)
    val w = (bitmap.width * scale).roundToInt()
    val h = (bitmap.height * scale).roundToInt()
    /**
     * A 1000×500 image on a 400×400 canvas: scale 0.4, 400×200, x=0, y=100.
     */
    val x = (size.width - w) / 2
    val y = (size.height - h) / 2

    /** A crop-space rect on screen. */
    fun view(r: PixelRect) = Rect(
        x + r.x * scale, y + r.y * scale,
        x + (r.x + r.width) * scale, y + (r.y + r.height) * scale,
    )
}
