package com.bradania.latex.ui

import com.bradania.latex.core.CompileOutcome
import com.bradania.latex.core.CompileResult

/** Persist a completed compile's PDF, its hash and the SyncTeX data in the session cache. */
internal class CompileOutputWriter(
    private val outcome: CompileOutcome,
    private val session: ProjectSession,
    private val result: CompileResult,
) {
    fun run() {
        outcome.pdf?.let { pdf ->
            session.cache.resolve("output.pdf").writeBytes(pdf)
            // The hash file is rewritten with every PDF, even when no hash is known.
            session.cache.resolve("output.sha256").writeText(result.pdfSha256 ?: "")
        }
        // SyncTeX is written on its own; when absent, an earlier file stays.
        outcome.synctex?.let { session.cache.resolve("output.synctex.gz").writeBytes(it) }
    }
}
