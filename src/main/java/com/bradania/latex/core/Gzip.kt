package com.bradania.latex.core

import java.util.zip.GZIPInputStream

/**
 * gzip, read completely or not at all.
 */
object Gzip {

    /** The decompressed bytes, or null for a stream that is not gzip or not all there. */
    fun decompress(data: ByteArray): ByteArray? {
        // Any failure, including a truncated stream, becomes null.
        return runCatching { GZIPInputStream(data.inputStream()).use { it.readBytes() } }.getOrNull()
    }
}
