package com.bradania.latex.ui

import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.ProjectSnapshot

// Record the compiled text files in the project history.
internal class CompileTextRecord(
    private val session: ProjectSession,
    private val snapshot: ProjectSnapshot,
) {
    /**
     * Only entries that ProjectSession.isText accepts are recorded; other snapshot files are
     * skipped.
     */
    fun run() =
        session.history.record(
            snapshot.files.filterKeys(ProjectSession::isText),
            HistoryStore.Reason.COMPILE,
        )
}
