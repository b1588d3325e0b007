package com.bradania.latex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/**
 * Renders one labelled side: the [title] above the [text] in monospace. An empty [text]
 * is shown as an em dash.
 */
@Composable
private fun Side(
    title: String,
    text: String,
) {
    Column {
        Text(title, style = MaterialTheme.typography.labelMedium)
        // Only the body sits inside the selection container, so a copy picks up the text without
        // its title label.
        SelectionContainer {
            Text(
                text = text.ifEmpty { "\u2014" },
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
        }
    }
}
