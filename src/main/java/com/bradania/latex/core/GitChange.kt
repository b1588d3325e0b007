package com.bradania.latex.core

/** A path that differs between two versions of the tree. */
data class GitChange(val path: String, val kind: Kind) {
    /**
     * Each kind carries its own lowercase string, so renaming a constant leaves [wire] unchanged.
     */
    enum class Kind(val wire: String) {
        ADDED("added"),
        MODIFIED("modified"),
        DELETED("deleted"),
    }
}
