/*
 * Encodes bytes as unpadded URL-safe Base64 and decodes them back, returning null instead of
 * throwing on bad input.
 */
package com.bradania.latex.core

import java.util.Base64

object Base64URL {
    fun encode(data: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(data)
    
    fun decode(string: String): ByteArray? {
        // Only unpadded URL-safe alphabet is accepted.
        if (string.any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '_' }) {
            return null
        }
        // Decoder errors, such as a length leaving one stray character, become null.
        return runCatching { Base64.getUrlDecoder().decode(string) }.getOrNull()
    }
}
