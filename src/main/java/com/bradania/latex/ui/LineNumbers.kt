package com.bradania.latex.ui

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.bradania.latex.core.LineIndex

/** The numbers beside the editor. */
internal class LineNumbers(
    val lines: LineIndex,
    val measurer: TextMeasurer,
    val style: TextStyle,
    val width: Dp,
)
