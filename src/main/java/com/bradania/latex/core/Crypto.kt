/*
 * Renders a byte array as lowercase hexadecimal text, two digits per byte.
 */
package com.bradania.latex.core

/**
 * Negative bytes print unsigned, so byte -1 gives "ff", not "-1".
 */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
