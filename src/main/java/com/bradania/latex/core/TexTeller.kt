package com.bradania.latex.core

/**
 * Token constants and limits.
 */
object TexTeller {

    const val START = 2
    const val END = 2
    /**
     * START and END both equal 2, which lies within this set.
     */
    internal val special = setOf(0, 1, 2, 3, 4)  // special token ids
    const val MAXIMUM_TOKENS = 256
}
