package com.bradania.latex.ui

import androidx.compose.ui.graphics.Color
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

/** The colour of a highlighted span; lighter tones on the dark theme. */
internal fun color(kind: LaTeXHighlighter.Kind, dark: Boolean): Color = when (kind) {
    LaTeXHighlighter.Kind.COMMENT -> if (dark) Color(0xFF8F9A8F) else Color(0xFF6B7A6B)
    LaTeXHighlighter.Kind.COMMAND -> if (dark) Color(0xFF9DB4E8) else Color(0xFF3B5CA3)
    LaTeXHighlighter.Kind.ENVIRONMENT -> if (dark) Color(0xFFD3A8E6) else Color(0xFF85399E)
    LaTeXHighlighter.Kind.MATH -> if (dark) Color(0xFFE6B872) else Color(0xFF9C5A12)
    LaTeXHighlighter.Kind.BRACE -> if (dark) Color(0xFFAAAAAA) else Color(0xFF727272)
}
