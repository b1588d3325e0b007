/*
 * Derives a blob's name as a Base64URL HMAC of its SHA-256 digest, and builds its "blob" context
 * from project, epoch and name.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL

object CoeditBlobs {
    /**
     * Identical data under the same key always yields the same name.
     */
    fun name(data: ByteArray, nameKey: ByteArray): String =
        Base64URL.encode(
            CoeditCrypto.hmac(
                nameKey,
                java.security.MessageDigest.getInstance("SHA-256").digest(data)
            )
        )

    internal fun context(project: String, epoch: Int, name: String): String =
        CoeditCrypto.context("blob", project, epoch.toString(), name)
}
