package com.bradania.latex.core

import java.text.Normalizer
import java.util.Locale

/** The folding that paper search and title matching share. */
object BradaniaSearch {

    /**
     * Compatibility-decomposed and lowercased: "Ｆｕｌｌ" gives "full" and "É" gives "e" followed by
     * a combining acute, so the marks stay as separate code points.
     */
    fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKD).lowercase(Locale.ROOT)

    /** Whether the code point is a combining mark. */
    fun isMark(cp: Int): Boolean = when (Character.getType(cp).toByte()) {
        Character.NON_SPACING_MARK, Character.ENCLOSING_MARK, Character.COMBINING_SPACING_MARK -> true
        else -> false
    }

    /** The folded words of a query: runs of letters, marks and digits. */
    fun words(query: String): List<String> {
        val out = mutableListOf<String>()
        val word = StringBuilder()
        fold(query).codePoints().forEach { cp ->
            if (Character.isLetterOrDigit(cp) || isMark(cp)) word.appendCodePoint(cp)
            else if (word.isNotEmpty()) { out += word.toString(); word.setLength(0) }
        }
        if (word.isNotEmpty()) out += word.toString()
        return out
    }
}
