package com.bradania.latex.core

import java.text.Normalizer

/** The entry's DOI as plain, normalized text, or null when it is missing or empty. */
val BibEntry.doi: String?
    get() = fields["doi"]?.let { raw -> PaperMatch.normalizedDoi(TeXSource.plain(raw)).takeIf { it.isNotEmpty() } }

/** Trim leading/trailing whitespace: the controls \t through \r, U+0085, and every space,
 *  line and paragraph separator (so U+00A0 and the like go too). */
fun String.trimBlank(): String = trim {
    // '\t'..'\r' spans tab, line feed, vertical tab, form feed and carriage return. getType
    // returns an Int, so it is narrowed to match the Byte category constants.
    it in '\t'..'\r' || it == '\u0085' ||
        Character.getType(it).toByte().let { type ->
            type == Character.SPACE_SEPARATOR || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR
        }
}

/** Order by Unicode scalar code point, matching Swift's Set<String>.sorted() (and Swift sorting
 *  after NFC-normalizing): compare the code points of both strings one by one, the shorter first
 *  when one is a prefix of the other.
 *  Comparing lexicographic UTF-16 code units instead would diverge from Swift for non-BMP characters. */
fun swiftOrder(a: String, b: String): Int {
    // NFC first, so a precomposed "é" (U+00E9) and "e" plus U+0301 compare equal.
    val x = Normalizer.normalize(a, Normalizer.Form.NFC).codePoints().iterator()
    val y = Normalizer.normalize(b, Normalizer.Form.NFC).codePoints().iterator()
    while (x.hasNext() && y.hasNext()) {
        val c = x.nextInt().compareTo(y.nextInt())
        if (c != 0) return c
    }
    // Equal so far: whichever still has code points sorts later, so "ab" before "abc" gives -1.
    return x.hasNext().compareTo(y.hasNext())
}
