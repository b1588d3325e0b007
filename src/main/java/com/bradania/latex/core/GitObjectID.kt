package com.bradania.latex.core

/** A Git object name in hexadecimal. */
data class GitObjectID(val hex: String) {
    /**
     * Prints the bare hex so it can be put straight into strings.
     */
    override fun toString() = hex
}
