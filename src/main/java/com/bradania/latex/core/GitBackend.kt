package com.bradania.latex.core

import java.io.File

/** The pluggable Git engine that opens, clones and creates repositories. */
interface GitBackend {
    /** The repository already at [folder], or null if there isn't one. */
    fun open(folder: File): GitRepository?

    /** A fresh repository cloned from [url] into [folder]. */
    fun clone(url: String, folder: File, auth: GitAuth?): GitRepository

    /** A brand-new repository at [folder] with no remote yet. */
    fun create(folder: File): GitRepository
}
