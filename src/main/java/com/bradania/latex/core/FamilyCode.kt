package com.bradania.latex.core

/**
 * Ten-character codes: tolerant parsing of what was typed or dictated, and grouped display.
 */
object FamilyCode {
    /** Crockford base32: 0-9 A-Z without I, L, O or U. */
    private const val LENGTH = 10
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    private val DASHES = setOf(
        '-', '\u2010', '\u2011', '\u2013', '\u2014',
        '\uFF0D',  // full-width hyphen-minus
        '\u30FC',  // katakana prolonged sound mark
    )

    /** Upper-case, fold full-width characters, and drop separators. Null when it can never be valid. */
    fun normalize(input: String): String? {
        val out = StringBuilder()
        for (c in input) {
            // Whitespace and dashes are dropped anywhere in the input, not only between groups.
            if (c.isWhitespace() || c in DASHES) continue
            // Fold full-width letters and digits to ASCII.
            val folded = when (c) {
                in 'Ａ'..'Ｚ' -> 'A' + (c - 'Ａ')
                in 'ａ'..'ｚ' -> 'a' + (c - 'ａ')
                in '０'..'９' -> '0' + (c - '０')
                else -> c
            }
            val upper = folded.uppercaseChar()
            out.append(
                when (upper) {
                    'O' -> '0'
                    'L', 'I' -> '1'
                    else -> upper
                }
            )
        }
        val code = out.toString()
        // For example, "ab cd-ef gh-1k" becomes "ABCDEFGH1K"; any other length yields null.
        return if (code.length == LENGTH && code.all { it in ALPHABET }) code else null
    }

    /** How a code is shown back: groups of four, four and two. */
    fun display(code: String): String =
        if (code.length == LENGTH) "${code.substring(0, 4)}-${code.substring(4, 8)}-${code.substring(8)}"
        else code
}
