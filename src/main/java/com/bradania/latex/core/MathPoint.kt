package com.bradania.latex.core

/** One captured point of a drawn stroke, in the drawing's own coordinates. */
data class MathPoint(val x: Double, val y: Double)
