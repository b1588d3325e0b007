/*
 * Serializable join request with a device key stored as Base64URL text, an email, a ticket and
 * version v.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class CoeditJoinRequest(
    val deviceKey: String,
    val email: String,
    val ticket: String,
    @Required val v: Int = 1,
) {
    /**
     * Takes raw key bytes and Base64URL-encodes them, so v keeps its default of 1.
     */
    constructor(deviceKey: ByteArray, email: String, ticket: String) :
        this(Base64URL.encode(deviceKey), email, ticket)
}
