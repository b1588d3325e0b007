package com.bradania.latex.ui

import com.bradania.latex.core.FileVersion
import com.bradania.latex.core.LineDiff
import com.bradania.latex.core.contents
import kotlin.coroutines.cancellation.CancellationException

/**
 * Reads one historical version and diffs its decoded text against [now].
 * Any failure while reading, decoding or diffing yields [Loaded.Unreadable].
 */
suspend fun loadVersion(
    session: ProjectSession,
    version: FileVersion,
    now: String,
): Loaded =
    try {
        val data = session.versionSources.contents(version)
        // Diff keeps the raw data; only its decoded text is compared with now.
        Loaded.Diff(data, LineDiff.hunks(ProjectSession.decode(data), now))
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        // Catching Throwable maps errors as well as exceptions to Unreadable.
        Loaded.Unreadable
    }
