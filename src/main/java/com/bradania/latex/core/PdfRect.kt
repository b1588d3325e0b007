package com.bradania.latex.core

/** A rectangle on a PDF page in points, measured from the page's top-left corner, y growing downward. */
data class PdfRect(val x: Double, val y: Double, val width: Double, val height: Double) {
    val minX: Double get() = x
    val maxX: Double get() = x + width
    val minY: Double get() = y
    val maxY: Double get() = y + height
}
