/*
 * Gives a BigInteger as exactly 32 big-endian bytes, for the r||s halves of raw P-256 signatures.
 */
@file:JvmName("CoeditCryptoKt")

package com.bradania.latex.core.coedit

import java.math.BigInteger

/** Fixed-width 32-byte big-endian encoding for P-256 scalars. */
internal fun fixed(n: BigInteger): ByteArray {
    val b = n.toByteArray()
    return when {
        b.size == 32 -> b
        // toByteArray adds a leading zero sign byte when the top bit is set, so the low 32 bytes
        // are kept.
        b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
        else -> ByteArray(32 - b.size) + b
    }
}
