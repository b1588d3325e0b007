package com.bradania.latex.ui

import com.bradania.latex.core.ProjectIndex
import kotlinx.coroutines.sync.withLock

/** Build the semantic index under the indexing lock, reading each file's text from disk except
 * for the open file, whose unsaved buffer is used instead. */
internal class IndexBuilder(
    private val session: ProjectSession,
    private val paths: List<String>,
    private val root: String,
    private val open: String?,
    private val openText: String,
) {
    /**
     * The lock keeps a second build from running the indexer at the same time.
     */
    suspend fun build(): ProjectIndex = session.indexing.withLock {
        // Only the open path takes openText; every other path is read from disk.
        session.indexer.index(paths, root) { path -> if (path == open) openText else session.diskText(path) }
    }
}
