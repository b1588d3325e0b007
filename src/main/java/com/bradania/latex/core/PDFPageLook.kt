package com.bradania.latex.core

/** What the document page looks like on screen. */
class PDFPageLook(val darkened: Boolean, val pageColor: PageColor) {
    val tint: RGB?
        get() = if (darkened) null else pageColor.tint

    /**
     * Equality compares tint, not page colour, so all darkened looks are equal whatever their page
     * colour; hashCode matches this.
     */
    override fun equals(other: Any?): Boolean = other is PDFPageLook && other.darkened == darkened && other.tint == tint

    override fun hashCode(): Int = darkened.hashCode() * 31 + (tint?.hashCode() ?: 0)

    companion object {
        val WHITE_PAPER = PDFPageLook(darkened = false, pageColor = PageColor.PAPER)

        // Levels (as fractions of 255) that white paper and black ink land on in the dark matrix.
        const val PAPER_LEVEL = 0.11
        const val INK_LEVEL = 0.875

        /**
         * Dark-mode colour matrix (4x5, row-major): inverts lightness while keeping hue, mapping white
         * paper to [PAPER_LEVEL] and black ink to [INK_LEVEL]; alpha passes through untouched.
         */
        val DARK_MATRIX: List<Double> =
            run {
                // scale = INK_LEVEL - PAPER_LEVEL and offset = PAPER_LEVEL * 255. White gives 255
                // * (-1) * 0.765 + 255 * 0.765 + 28.05 = 28.05, and black gives 223.125 = 0.875 *
                // 255.
                val scale = 0.765
                val offset = 28.05
                val invert =
                    listOf(
                        listOf(1.0 / 3, -2.0 / 3, -2.0 / 3, 0.0, 255.0),
                        listOf(-2.0 / 3, 1.0 / 3, -2.0 / 3, 0.0, 255.0),
                        listOf(-2.0 / 3, -2.0 / 3, 1.0 / 3, 0.0, 255.0),
                        listOf(0.0, 0.0, 0.0, 1.0, 0.0),
                    )
                // Row 3 is the alpha row and is kept unscaled.
                invert.flatMapIndexed { i, row ->
                    if (i == 3) row else row.mapIndexed { j, v -> if (j == 4) v * scale + offset else v * scale }
                }
            }
    }
}
