package com.bradania.latex.desktop

/**
 * Where the desktop keeps secrets by name. [read] gives null for an absent one;
 * [write] with a null value removes it.
 */
interface Vault {
    /**
     * Implementations also give null when a stored value cannot be read.
     */
    fun read(name: String): String?

    fun write(name: String, value: String?): Boolean
}
