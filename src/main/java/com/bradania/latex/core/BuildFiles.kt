package com.bradania.latex.core

/**
 * Which files count as build output.
 */
object BuildFiles {

    /** The suffixes (the end of the file name after a dot) that mark a build file. */
    val SUFFIXES: List<String> = listOf(
        "aux", "log", "toc", "lof", "lot", "out", "dvi", "xdv",
        // multi-suffix names live in the same vocabulary so `matches` needs no special case
        "synctex", "synctex.gz", "synctex(busy)", "blg", "bcf", "run.xml",
        "idx", "ind", "ilg", "glo", "gls", "glg", "nav", "snm", "vrb",
        "fls", "fdb_latexmk",
    )

    /** Whether [name], ignoring case, ends with a dot followed by a known build-file suffix. */
    fun matches(name: String): Boolean {
        // Lowercasing lets "Main.AUX" match.
        val lower = name.lowercase()
        // The leading dot stops "faux" from matching "aux", while "x.synctex.gz" still matches
        // "synctex.gz".
        return SUFFIXES.any { lower.endsWith(".$it") }
    }
}
