package com.bradania.latex.core

/**
 * How large the editor's text is.
 */
object EditorPreferences {
    /**
     * A stored 40 becomes 28 and a stored 5 becomes 10; the fallback itself is not clamped.
     */
    val fontSizes: IntRange = 10..28
    const val DEFAULT_FONT_SIZE = 14

    // A stored size is clamped into [fontSizes]; no stored size gives the fallback.
    fun fontSize(stored: Int?, fallback: Int = DEFAULT_FONT_SIZE): Int =
        stored?.coerceIn(fontSizes) ?: fallback
}
