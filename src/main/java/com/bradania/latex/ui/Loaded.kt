package com.bradania.latex.ui

import com.bradania.latex.core.LineDiff

/** What loading a file produced. */
sealed interface Loaded {

    /**
     * This holds the bytes that were read, together with their line-diff hunks.
     */
    class Diff(
        val data: ByteArray,
        val hunks: List<LineDiff.Hunk>,
    ) : Loaded

    /** The file could not be read. */
    data object Unreadable : Loaded
}
