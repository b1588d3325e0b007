package com.bradania.latex.ui

import com.bradania.latex.core.FigureInsert
import com.bradania.latex.core.Preamble
import com.bradania.latex.core.Snippet
import com.bradania.latex.core.Tabular
import com.bradania.latex.core.TeXSource

// What the editor's figure and table dialogs put into the project: blocks at the cursor, pictures
// copied in, and the packages they need in the main file's preamble.

/**
 * Puts the block [build] makes at the cursor, on lines of its own: [build] is handed the
 * indentation of the cursor's line, which every line after the first carries.
 */
fun insertBlock(session: ProjectSession, build: (String) -> String) {
    val text = session.editor.text
    val start = minOf(session.editor.selection.start, session.editor.selection.end).coerceIn(0, text.length)
    val end = maxOf(session.editor.selection.start, session.editor.selection.end).coerceIn(0, text.length)
    val indent = Snippet.indentation(text, start)
    // Text before the cursor on its line moves the block to a new line; text after it is moved
    // below the block. On a blank line the block starts where the cursor is.
    val before = if (text.substring(TeXSource.lineStart(text, start), start).isBlank()) "" else "\n" + indent
    val after = if (text.substring(end, TeXSource.lineEnd(text, end)).isBlank()) "" else "\n" + indent
    session.insertAtCursor(before + build(indent) + after)
}

/** Adds `\usepackage{[pkg]}` to the main file's preamble unless it already loads it. */
fun addPackage(session: ProjectSession, pkg: String): Boolean {
    val main = session.main ?: return false
    return session.change(main) { if (Preamble.loads(it, pkg)) null else Preamble.adding(it, pkg) }
}

/** Whether the main file still needs [pkg] in its preamble. */
fun needsPackage(session: ProjectSession, pkg: String): Boolean {
    val main = session.main ?: return false
    val text = session.text(main) ?: return false
    return Preamble.insertionPoint(text) != null && !Preamble.loads(text, pkg)
}

/**
 * Copies a picked picture into the project's figures folder and puts its `figure` block at the
 * cursor, loading graphicx when [loadPackage]. Returns the project path the picture went to.
 */
fun insertFigure(
    session: ProjectSession,
    fileName: String,
    bytes: ByteArray,
    caption: String,
    label: String,
    width: String = FigureInsert.WIDTH,
    loadPackage: Boolean = false,
): String {
    val path = FigureInsert.destination(fileName, session.allFiles.toSet())
    session.addFile(path, bytes)
    insertBlock(session) { FigureInsert.environment(path, caption, label, width, it) }
    if (loadPackage) addPackage(session, "graphicx")
    return path
}

/**
 * Puts [table] at the cursor, or in place of the table [replacing] it was read from, loading
 * its package when [loadPackage].
 */
fun insertTable(session: ProjectSession, table: Tabular, replacing: Tabular.Found?, loadPackage: Boolean = false) {
    if (replacing == null) {
        insertBlock(session) { table.latex(it) }
    } else {
        val indent = Snippet.indentation(session.editor.text, replacing.start)
        val latex = table.latex(indent)
        session.replace(replacing.start, replacing.end, latex, latex.length)
    }
    if (loadPackage) table.requiredPackage?.let { addPackage(session, it) }
}
