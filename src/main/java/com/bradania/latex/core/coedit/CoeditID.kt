/*
 * Creates random 16-byte identifiers as Base64URL text, and checks or converts such text back to
 * bytes. isValid also requires 22 characters, which is the unpadded Base64 length for 16 bytes.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.SecureBytes

public object CoeditID {
    public const val BYTE_COUNT: Int = 16

    public fun make(): String = Base64URL.encode(SecureBytes.random(BYTE_COUNT))

    public fun isValid(id: String): Boolean =
        id.length == 22 && Base64URL.decode(id)?.size == BYTE_COUNT

    public fun bytes(id: String): ByteArray? =
        Base64URL.decode(id)?.takeIf { it.size == BYTE_COUNT }
}
