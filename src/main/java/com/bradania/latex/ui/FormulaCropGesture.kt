package com.bradania.latex.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize
import com.bradania.latex.core.PixelRect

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
    val corner = corners(frame).indexOfFirst { (it - down.position).distance < grab }
    if (corner < 0 && !frame.contains(down.position)) return
    drag(down.id) { change ->
        val d = (change.position - down.position) / fit.scale
        onCrop(moved(start, corner, d, bitmap.width, bitmap.height))
        change.consume()
    }
}
