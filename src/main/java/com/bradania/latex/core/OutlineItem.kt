package com.bradania.latex.core

/**
 * One landmark held by a project's outline, read from a source file and
 * shown in the outline.
 *
 * Items are positional values: [file], [line] and [offset] say where in the
 * project the landmark stands.
 */
data class OutlineItem(
    val kind: Kind,
    val title: String,
    /** The \label inside the landmark's body, when it carries one. */
    val label: String?,
    /** Project path where the landmark stands, as shown in the outline. */
    val file: String,
    val line: Int,
    val offset: Int,
    /** Nesting depth in the outline tree. */
    val depth: Int = 0,
) {
    /**
     * level ranks headings from PART at 0 to SUBPARAGRAPH at 6, where a lower number is a higher
     * rank. Non-headings have no command and use -1.
     */
    enum class Kind(val command: String?, val level: Int) {
        /**
         * command is the sectioning command name without its backslash.
         */
        PART("part", 0),
        CHAPTER("chapter", 1),
        SECTION("section", 2),
        SUBSECTION("subsection", 3),
        SUBSUBSECTION("subsubsection", 4),
        PARAGRAPH("paragraph", 5),
        SUBPARAGRAPH("subparagraph", 6),

        /** Beamer frame: not a heading. */
        FRAME(null, -1),

        // Floats are not headings either and share the same rank.
        FIGURE(null, -1),
        /**
         * -1 is below every heading level, so level alone can't tell these kinds apart; use
         * heading.
         */
        TABLE(null, -1),

        /** A display equation; not a heading. */
        EQUATION(null, -1);

        /** True for sectioning kinds, the ones with a [command]. */
        val heading: Boolean get() = command != null
    }
}
