package com.bradania.latex.core

/**
 * An unresolved conflict: where it sits, the three-way text result if there is one, and the
 * raw blobs of both sides.
 */
class GitConflict internal constructor(
    val path: String,
    val text: TextMerge.Result?,
    val ours: ByteArray?,
    val theirs: ByteArray?,
    internal val executable: Boolean,
)
