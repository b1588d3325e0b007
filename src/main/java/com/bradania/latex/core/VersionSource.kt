package com.bradania.latex.core

/**
 * Access to the history of one file in a project.
 */
interface VersionSource {

    /** The versions of [file]. */
    fun versions(file: String): List<FileVersion>

    /** The file as it was at [version]. */
    fun contents(version: FileVersion): ByteArray
}
