package com.bradania.latex.core

/**
 * Paths that may never be written into the working tree; the same rule
 * guards every merge write.
 */
object GitPath {
    fun isSafe(path: String): Boolean {
        // Absolute paths, backslashes and NUL characters are refused outright.
        if (path.isEmpty() || path.startsWith("/") || path.contains('\\') || path.contains('\u0000')) {
            return false
        }
        for (raw in path.split('/')) {
            // Trimming dots also turns "." and ".." into empty segments, so they are rejected.
            val trimmed = raw.lowercase().trimEnd('.', ' ')
            // Rejects empty segments and .git (or its 8.3 alias GIT~1) in any
            // case, or with trailing periods or spaces.
            if (trimmed.isEmpty() || trimmed == ".git" || trimmed == "git~1") return false
        }
        return true
    }
}
