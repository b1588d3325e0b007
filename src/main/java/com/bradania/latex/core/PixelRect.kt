package com.bradania.latex.core

/** A rectangle of whole pixels: its top-left corner and its size. */
data class PixelRect(val x: Int, val y: Int, val width: Int, val height: Int)
