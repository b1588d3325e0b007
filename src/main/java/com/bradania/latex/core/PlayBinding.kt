package com.bradania.latex.core

/**
 * Changing the hashed input changes every account id already bound.
 */
object PlayBinding {

    /**
     * An opaque account id for Play billing: the SHA-256 of the user id, so the same user always
     * maps to the same value.
     */
    fun accountId(userId: String): String = ProjectSnapshot.sha256(userId.toByteArray())
}
