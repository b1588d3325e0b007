/*
 * Serializable invite metadata with a name, an owner and the owner's key stored as Base64URL text.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class CoeditInviteMeta(
    val name: String,
    val owner: String,
    val ownerKey: String,
    @Required val v: Int = 1,
) {
    constructor(name: String, owner: String, ownerKey: ByteArray) :
        this(name, owner, Base64URL.encode(ownerKey))
}
