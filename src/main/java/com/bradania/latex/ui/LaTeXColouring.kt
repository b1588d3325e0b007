package com.bradania.latex.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import com.bradania.latex.core.LaTeXHighlighter

/**
 * Colour via the editor's [VisualTransformation], so it cannot fall out of step with the buffer.
 *
 * Identity offset mapping keeps every cursor position correct: the transformation changes how
 * text is drawn, never what it is.
 */
internal class LaTeXColouring(private val dark: Boolean) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        // The builder starts from the bare string, so any styles already on the incoming text are
        // dropped.
        val out = AnnotatedString.Builder(text.text)
        for (span in LaTeXHighlighter.spans(text.text))
            // Span offsets index the same string the highlighter read, so they stay within bounds.
            out.addStyle(SpanStyle(color = color(span.kind, dark)), span.start, span.end)
        return TransformedText(out.toAnnotatedString(), OffsetMapping.Identity)
    }
}
