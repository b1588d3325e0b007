package com.bradania.latex.core

import java.text.Normalizer

/**
 * The pure half of the "insert figure" action: file naming, destination
 * paths, labels, and the `figure` block text.
 */
object FigureInsert {
    /** Folder (project-relative) figures are copied into. */
    private const val FOLDER = "figures"

    /** File types accepted as figures. */
    val formats = setOf("png", "jpg", "jpeg", "pdf")

    /** Default `\includegraphics` width. */
    const val WIDTH = "0.8\\linewidth"

    /**
     * Project-relative path a figure is saved at, given the original file name
     * and the paths that already exist. `<FOLDER>/` plus a sanitised copy of
     * the name, with a `-2`, `-3`, … suffix appended before the extension to
     * avoid overwriting an existing project file (compared case-insensitively).
     */
    fun destination(fileName: String, existing: Set<String>): String {
        // A name without a dot gives an empty extension.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // Inner dots stay in the stem and become hyphens there: "fig.v2.png" gives stem "fig-v2".
        val stem = safeStem(if ('.' in fileName) fileName.substringBeforeLast('.') else fileName)
        val taken = existing.map(String::lowercase).toSet()
        var path = "$FOLDER/$stem.$ext"
        var n = 2
        // With "figures/plot.png" and "figures/Plot-2.png" taken, "plot.png" lands at
        // "figures/plot-3.png".
        while (path.lowercase() in taken) {
            path = "$FOLDER/$stem-$n.$ext"
            n++
        }
        return path
    }

    /** Label convention: `fig:` + the file's name without its extension. */
    fun label(path: String): String = "fig:" + path.substringAfterLast('/').substringBeforeLast('.')

    /**
     * A ready-to-insert `figure` environment, every line after the first
     * prefixed with `indent`. The label line is dropped when the label is blank.
     */
    fun environment(
        path: String,
        caption: String,
        label: String,
        width: String = WIDTH,
        indent: String = "",
    ): String =
        listOfNotNull(
            "\\begin{figure}[htbp]",
            "  \\centering",
            "  \\includegraphics[width=$width]{$path}",
            "  \\caption{${caption.trim()}}",
            label.trim().takeIf(String::isNotEmpty)?.let { "  \\label{$it}" },
            "\\end{figure}",
        ).mapIndexed { i, l -> if (i == 0) l else indent + l }.joinToString("\n")

    /** ASCII-folded, filesystem-safe stem, capped at 60 chars; never empty. */
    private fun safeStem(name: String): String {
        val out = StringBuilder()
        // NFD splits "é" into "e" plus a combining mark; the mark is dropped below, leaving "e".
        for (c in Normalizer.normalize(name, Normalizer.Form.NFD)) {
            when {
                c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '-' || c == '_' ->
                    out.append(c)
                // Runs of spaces and dots collapse into a single hyphen; every other character is
                // dropped.
                c == ' ' || c == '.' ->
                    if (out.lastOrNull() != '-') out.append('-')
            }
        }
        // Trimming comes before the cap, and a name of only dropped characters becomes "figure".
        return out.toString().trim('-', '_').take(60).ifEmpty { "figure" }
    }
}
