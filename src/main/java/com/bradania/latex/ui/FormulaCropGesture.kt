package com.bradania.latex.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize
import com.bradania.latex.core.PixelRect

import kotlin.math.roundToInt

/**
 * Adjusts the crop frame on [bitmap]. A touch begun within [grab] of a
 * corner drags that corner; a touch begun elsewhere inside the frame drags
 * the whole frame. Touches outside the frame are ignored.
 */
suspend fun AwaitPointerEventScope.formulaCropGesture(
    bitmap: ImageBitmap,
    size: MutableState<IntSize>,
    current: State<PixelRect>,
    grab: Float,
    onCrop: (PixelRect) -> Unit,
) {
    // Wait for a finger before reading the layout, so the fit and the start frame match the moment
    // of touch.
    val down = awaitFirstDown()
    val fit = Fit(bitmap, size.value)
    val start = current.value
    val frame = fit.view(start)
    // Corners win over the inside test, so a grab just outside a corner still resizes; -1 means
    // move the whole frame.
    val corner = corners(frame).indexOfFirst { (it - down.position).getDistance() < grab }
    if (corner < 0 && !frame.contains(down.position)) return
    drag(down.id) { change ->
        val d = (change.position - down.position) / fit.scale
        onCrop(moved(start, corner, d, bitmap.width, bitmap.height))
        change.consume()
    }
}

/** The frame's corners, clockwise from the top left: the indices [moved] takes. */
internal fun corners(frame: Rect): List<Offset> =
    listOf(frame.topLeft, frame.topRight, frame.bottomRight, frame.bottomLeft)

/** The smallest side, in image pixels, a dragged corner leaves the frame. */
private const val MIN_CROP = 16

/**
 * [start] with its [corner] dragged by [d] image pixels, or the whole frame moved when [corner]
 * is -1; either way kept inside the [width]×[height] image. A corner stops short of the opposite
 * one, so the frame never turns inside out.
 */
internal fun moved(start: PixelRect, corner: Int, d: Offset, width: Int, height: Int): PixelRect {
    val dx = d.x.roundToInt()
    val dy = d.y.roundToInt()
    if (corner < 0) {
        val x = (start.x + dx).coerceIn(0, (width - start.width).coerceAtLeast(0))
        val y = (start.y + dy).coerceIn(0, (height - start.height).coerceAtLeast(0))
        return PixelRect(x, y, start.width, start.height)
    }
    val minW = MIN_CROP.coerceAtMost(width)
    val minH = MIN_CROP.coerceAtMost(height)
    var left = start.x
    var top = start.y
    var right = start.x + start.width
    var bottom = start.y + start.height
    // Corners 0 and 3 hold the left edge, 0 and 1 the top one.
    if (corner == 0 || corner == 3) left = (left + dx).coerceIn(0, (right - minW).coerceAtLeast(0))
    else right = (right + dx).coerceIn(left + minW, width.coerceAtLeast(left + minW))
    if (corner == 0 || corner == 1) top = (top + dy).coerceIn(0, (bottom - minH).coerceAtLeast(0))
    else bottom = (bottom + dy).coerceIn(top + minH, height.coerceAtLeast(top + minH))
    return PixelRect(left, top, right - left, bottom - top)
}
