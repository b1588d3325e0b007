package com.bradania.latex.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Where the next formula comes from: the drawing pad, or a picture. */
sealed interface MathSource {
    /** Input drawn by hand. */
    data object Drawing : MathSource
    /** A picture to recognize. */
    class Picture(val bitmap: ImageBitmap) : MathSource
}
