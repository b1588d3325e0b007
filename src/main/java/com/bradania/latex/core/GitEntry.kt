package com.bradania.latex.core

/** A tree entry: the object it points to and its mode. */
data class GitEntry(val id: GitObjectID, val kind: Kind = Kind.FILE) {
    /** Whether the entry is a plain file, executable or not. */
    val isRegular: Boolean get() = kind == Kind.FILE || kind == Kind.EXECUTABLE

    /**
     * Only FILE and EXECUTABLE count as [isRegular]; symlinks and submodules do not.
     */
    enum class Kind { FILE, EXECUTABLE, SYMLINK, SUBMODULE }
}
