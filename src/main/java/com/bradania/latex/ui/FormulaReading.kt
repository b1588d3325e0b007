package com.bradania.latex.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.unit.IntSize

import com.bradania.latex.core.FormulaInsertion
import com.bradania.latex.core.GrayImage
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.MathPoint
import com.bradania.latex.core.PixelRect
import com.bradania.latex.core.Snippet

import kotlin.math.min

// What the maths reader dialog hands the reader and the editor: the framed part of a picture or
// the drawing as a graymap, the candidates read from it, and the one picked put at the cursor.

/**
 * The candidates the engine [math] routes an input of its kind to reads from [input], most likely
 * first; null when nothing here can read it (no engine on the route, or the device model not yet
 * downloaded).
 */
suspend fun readFormula(math: MathReader, input: MathInput): List<String>? {
    val engine = math.route(input.kind).engine ?: return null
    val recognizer = math.recognizer(engine) ?: return null
    return recognizer.recognize(input)
}

/** The part of the picture inside [crop], clamped to the picture, as grays over white. */
fun ImageBitmap.grayCrop(crop: PixelRect): GrayImage {
    val x = crop.x.coerceIn(0, width - 1)
    val y = crop.y.coerceIn(0, height - 1)
    val w = crop.width.coerceIn(1, width - x)
    val h = crop.height.coerceIn(1, height - y)
    val argb = IntArray(w * h)
    readPixels(argb, x, y, w, h)
    return GrayImage.fromArgb(w, h, argb)
}

/**
 * The strokes drawn on a pad of [size] pixels as a drawing input: black lines [pen] pixels wide
 * on white, and the strokes themselves. Null while nothing is drawn.
 */
fun drawnFormula(strokes: List<List<Offset>>, size: IntSize, pen: Float): MathInput? {
    if (strokes.isEmpty() || size.width <= 0 || size.height <= 0) return null
    val image = ImageBitmap(size.width, size.height)
    val canvas = Canvas(image)
    canvas.drawRect(Rect(0f, 0f, size.width.toFloat(), size.height.toFloat()), Paint().apply { color = Color.White })
    val line = Paint().apply {
        color = Color.Black
        style = PaintingStyle.Stroke
        strokeWidth = pen
        strokeCap = StrokeCap.Round
        strokeJoin = StrokeJoin.Round
        isAntiAlias = true
    }
    val dot = Paint().apply { color = Color.Black; isAntiAlias = true }
    for (stroke in strokes) {
        // A tap leaves a dot; a drag, the line through its points.
        if (stroke.size == 1) canvas.drawCircle(stroke[0], pen / 2, dot)
        else canvas.drawPoints(PointMode.Polygon, stroke, line)
    }
    val points = strokes.map { stroke -> stroke.map { MathPoint(it.x.toDouble(), it.y.toDouble()) } }
    return MathInput(MathInput.Kind.DRAWING, image.grayCrop(PixelRect(0, 0, size.width, size.height)), points)
}

/**
 * Puts [latex] in place of the selection of [session], wrapped for [mode] (bare inside maths,
 * where [FormulaInsertion.mode] gives null); a displayed formula's lines take the indentation of
 * the cursor's line.
 */
fun insertFormula(session: ProjectSession, latex: String, mode: FormulaInsertion.Mode?) {
    val text = session.editor.text
    val start = min(session.editor.selection.start, session.editor.selection.end).coerceIn(0, text.length)
    val snippet = FormulaInsertion.snippet(latex, mode).indented(Snippet.indentation(text, start))
    session.insertAtCursor(snippet.text)
}
