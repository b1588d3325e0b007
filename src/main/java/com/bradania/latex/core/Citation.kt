package com.bradania.latex.core

/**
 * A citation offered for insertion: a bare [key] paired with the authors,
 * year, and title known for it, and whether it is flagged as [retracted].
 */
data class Citation(
    val key: String,
    val authors: String?,
    val year: String?,
    val title: String?,
    val retracted: Boolean = false,
)
