/*
 * Wraps a project directory: its folder name is the name, its absolute path the id.
 */
package com.bradania.latex.core

import java.io.File

/**
 * Equality compares the File's path as given, so relative and absolute paths to one folder differ.
 */
data class Project(val dir: File) {

    val name: String get() = dir.name

    /** Its absolute path. */
    val id: String get() = dir.absolutePath
}
