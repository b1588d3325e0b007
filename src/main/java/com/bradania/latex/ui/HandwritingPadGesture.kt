package com.bradania.latex.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Collects one drag into [current] and adds it to [strokes] when the drag
 * ends. While [erasing], removes instead every stroke the pointer passes
 * within [reach] of. Drag changes are consumed.
 */
suspend fun AwaitPointerEventScope.handwritingGesture(
    erasing: Boolean,
    strokes: MutableList<List<Offset>>,
    reach: Float,
    current: MutableState<List<Offset>>,
) {
    val down = awaitFirstDown()
    // Erasing starts at the touch point too, so a tap alone erases.
    if (erasing) eraseStrokes(strokes, reach, down.position) else current.value = listOf(down.position)
    drag(down.id) { change ->
        if (erasing) eraseStrokes(strokes, reach, change.position)
        else current.value = current.value + change.position
        change.consume()
    }
    // Reached on lift or cancel alike, so a cancelled stroke is still kept.
    if (!erasing && current.value.isNotEmpty()) strokes.add(current.value)
    current.value = emptyList()
}

/** Removes every stroke passing within [reach] of [at]. */
private fun eraseStrokes(strokes: MutableList<List<Offset>>, reach: Float, at: Offset) {
    // One point within reach removes the whole stroke.
    strokes.removeAll { it.any { p -> (p - at).getDistance() < reach } }
}
