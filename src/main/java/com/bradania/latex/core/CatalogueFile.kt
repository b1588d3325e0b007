package com.bradania.latex.core

/**
 * One catalogue edition as the engine needs it to read: the host reads the
 * file and hands its text across through [read].
 *
 * [stamp] is the file's modification time, or null when the store cannot
 * read it. [read] returns the file as text, or null when it cannot be read.
 */
class CatalogueFile(
    val edition: String,
    val stamp: String?,
    val read: () -> String?,
)
