package com.bradania.latex.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Rebuild the semantic index off the main thread; debounced unless [now] is set. */
internal class IndexRefresh(
    private val now: Boolean,
    private val session: ProjectSession,
    private val paths: List<String>,
    private val root: String,
    private val open: String?,
    private val openText: String,
) {
    suspend fun run() {
        // Non-eager refreshes wait 300 ms; cancelling during the wait skips the build.
        if (!now) delay(300)
        // Indexing runs on Default, then its result replaces session.index.
        session.index = withContext(Dispatchers.Default) {
            IndexBuilder(session, paths, root, open, openText).build()
        }
        // Count the first build and every eager one.
        if (now || session.indexReads == 0) session.indexReads++
    }
}
