package com.bradania.latex.core

/** Failures of a Git operation, as the UI has to tell apart. */
sealed class GitError(message: String) : Exception(message) {
    /** The server refused the credentials. */
    class Authentication : GitError("authentication")

    /** The remote or the ref is gone. */
    class NotFound : GitError("not found")

    /** No network. */
    class Offline : GitError("offline")

    /** A remote or the host refusing what we asked. */
    class Rejected(val reason: String) : GitError(reason)

    /** Another operation holds the repository lock. */
    class BusyRepository : GitError("busy repository")

    /** A path from a remote that we refuse to touch. */
    class UnsafePath(val path: String) : GitError("unsafe path: $path")

    /** Anything the engine reported that no case above covers. */
    class Failed(val detail: String) : GitError(detail)
}
