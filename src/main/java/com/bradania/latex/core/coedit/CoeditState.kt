/*
 * Holds one device's co-editing record for a project as a serializable value, with a secondary
 * constructor that takes the owner key as raw bytes. Because of @Required, decoding fails when v
 * is absent from the input, even though it has a default of 1.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Structured co-editing state.
 *
 * [ownerKey] is stored as Base64URL text.
 */
@Serializable
data class CoeditState(
    @Required val v: Int = 1,
    val project: String,
    val device: String,
    val role: Role,
    val name: String,
    val account: String,
    val email: String,
    val folder: String,
    val seq: Int = 0,
    val invite: String? = null,
    val ownerKey: String,
    val written: Map<String, String> = emptyMap(),
    val ended: Boolean = false,
    val deleted: Boolean = false,
    val orphans: Map<String, Long> = emptyMap(),
) {
    @Serializable
    enum class Role {
        @SerialName("owner") OWNER,
        @SerialName("member") MEMBER,
        @SerialName("pending") PENDING;
    }

    /**
     * Encodes the byte key to Base64URL text and leaves every other field at its default: v 1, seq
     * 0, written and orphans empty, ended and deleted false.
     */
    constructor(
        project: String,
        device: String,
        role: Role,
        name: String,
        account: String,
        email: String,
        folder: String,
        ownerKey: ByteArray,
        invite: String? = null,
    ) : this(
        project = project,
        device = device,
        role = role,
        name = name,
        account = account,
        email = email,
        folder = folder,
        invite = invite,
        ownerKey = Base64URL.encode(ownerKey),
    )
}
