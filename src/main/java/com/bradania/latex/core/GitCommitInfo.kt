package com.bradania.latex.core

import java.time.Instant

/** A commit's id, message, author and date. */
data class GitCommitInfo(
    val id: GitObjectID,
    val message: String,
    val author: String,
    val date: Instant,
)
