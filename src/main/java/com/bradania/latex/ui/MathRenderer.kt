/*
 * Gives callers one composable entry point for showing a formula, passing its LaTeX text, a
 * selection flag, a modifier and nested content.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Renders a LaTeX formula. */
interface MathRenderer {
    @Composable
    fun Formula(latex: String, selected: Boolean, modifier: Modifier, content: @Composable () -> Unit)
}
