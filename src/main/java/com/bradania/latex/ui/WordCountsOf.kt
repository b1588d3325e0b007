package com.bradania.latex.ui

import com.bradania.latex.core.ProjectIndexer
import com.bradania.latex.core.WordCount

// Word counts per file: the main file and what it pulls in when there is one, otherwise every
// .tex file of the session.
fun wordCountsOf(session: ProjectSession): List<Pair<String, WordCount>> {
    val root = session.main
    // A set of every session file, used to resolve included paths.
    val files = session.allFiles.toSet()
    if (root != null) return WordCount.project(root, session::text) { ProjectIndexer.resolve(it, files) }

    // Unreadable files are skipped.
    return session.files.filter { it.endsWith(".tex") }.mapNotNull { path ->
        session.text(path)?.let(WordCount::count)?.let { path to it.first }
    }
}
