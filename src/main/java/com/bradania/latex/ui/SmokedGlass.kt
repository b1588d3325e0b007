package com.bradania.latex.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's brand blue (the light theme's primary), for the AI settings' secondary actions. */
val BradaniaBlue = Color(0xFF3B5CA3)

/** The faint strokes around the AI panel's boxes, over light or dark surfaces alike. */
object SmokedGlass {
    @Composable
    fun controlStroke(): Color = MaterialTheme.colorScheme.outlineVariant
}
