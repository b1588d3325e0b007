package com.bradania.latex.core

/**
 * A place to read and write a repository's files.
 *
 * A path is repository-relative with `/` separators.
 */
interface GitWorkingTree {
    /** Whether the path is a file that already exists. */
    fun exists(path: String): Boolean
    /** The file's bytes, or `null` when it is not one. */
    fun read(path: String): ByteArray?
    /** Writes the file, replacing it, marked executable when asked. */
    fun write(path: String, data: ByteArray, executable: Boolean)
    /** Removes the file. */
    fun remove(path: String)
}
