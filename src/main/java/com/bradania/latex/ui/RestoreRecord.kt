package com.bradania.latex.ui

import com.bradania.latex.core.FileVersion
import com.bradania.latex.core.HistoryStore

// Restore is recorded, never destructive: snapshot the current state (if
// known), then record the restored version as the newest entry.
internal class RestoreRecord(
    private val current: ByteArray?,
    private val session: ProjectSession,
    private val file: String,
    private val data: ByteArray,
    private val version: FileVersion,
) {
    fun run() {
        // With no known current content, only the restore entry is written.
        if (current != null) {
            session.history.record(file, current, HistoryStore.Reason.SAVE)
        }
        // The SAVE entry goes first so this one is newest; from keeps the restored version's
        // time.
        session.history.record(file, data, HistoryStore.Reason.RESTORE, from = version.at)
    }
}
