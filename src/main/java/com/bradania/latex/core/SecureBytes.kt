/*
 * Fills byte arrays of a requested length from one shared SecureRandom.
 */
package com.bradania.latex.core

import java.security.SecureRandom

object SecureBytes {
    private val generator = SecureRandom()
    fun random(count: Int): ByteArray =
        ByteArray(count).also(generator::nextBytes)
}
