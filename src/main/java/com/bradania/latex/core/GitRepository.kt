package com.bradania.latex.core

import java.io.File

/**
 * Access to a Git repository: "what changed?", "commit these paths", "what does this file say at
 * that commit?".
 */
interface GitRepository {
    /** The checked-out branch, or null for a detached `HEAD`. */
    fun branch(): String?

    /** The target of `HEAD`, or null when the repository has no commits yet. */
    fun head(): GitObjectID?

    /** Whether a clone, fetch, push or checkout currently holds the repository. */
    val isBusy: Boolean

    /** Paths whose working-tree copy differs from `HEAD`. */
    fun changedPaths(): Set<String>

    /** The flattened contents of `commit`: path → entry. */
    fun files(commit: GitObjectID): Map<String, GitEntry>

    /** The bytes of a blob. */
    fun data(blob: GitObjectID): ByteArray

    /** The merge base of two commits, or null when they share no history. */
    fun mergeBase(a: GitObjectID, b: GitObjectID): GitObjectID?

    /** Commit `paths`. Returns null when none of them differ from `HEAD`. */
    fun commit(paths: List<String>, message: String, author: GitSignature, merging: GitObjectID?): GitObjectID?

    /** Move `HEAD` to `commit`, update the index to match and overwrite the working tree. */
    fun moveHead(commit: GitObjectID)

    /** Fetch `origin`. Returns the remote-tracking `HEAD`, or null on an empty remote. */
    fun fetch(auth: GitAuth?): GitObjectID?

    /** Push `HEAD` to its upstream. */
    fun push(auth: GitAuth?)

    /** Recent history, newest first, limited to `path` when one is given. */
    fun log(path: String?, limit: Int): List<GitCommitInfo>

    /** `origin`'s URL, or null before one is set. */
    fun remoteURL(): String?

    /** Set `origin`'s URL. */
    fun setRemoteURL(url: String)

    /** The repository's `.git` directory. */
    val gitDirectory: File

    /** A value from the repository configuration, or null when unset. */
    fun setting(key: String): String?

    /** A null value deletes the key. */
    fun setSetting(key: String, value: String?)
}
