package com.bradania.latex.core

/**
 * Every version of a file across all sources, newest first.
 */
fun List<VersionSource>.versions(file: String): List<FileVersion> =
    flatMap { it.versions(file) }.sortedByDescending { it.at }

/**
 * The first source that still has the bytes; a failing source does not stop
 * the others from being tried.
 */
fun List<VersionSource>.contents(version: FileVersion): ByteArray {
    // Only the last failure is kept and rethrown once every source has failed.
    var failure: Exception? = null
    for (source in this) try {
        return source.contents(version)
    } catch (e: Exception) {
        failure = e
    }
    // An empty source list has no failure to rethrow, so it reports Damaged.
    throw failure ?: HistoryError.Damaged()
}
