/*
 * Holds numbered epoch keys and an owner key, and derives purpose keys from them. first starts a
 * ring at epoch 1, and rotated returns a new ring with the next epoch added while leaving the
 * receiver unchanged. encoded writes a JSON document with version 1, and decode reads it back,
 * throwing CoeditCryptoError on any malformed field.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.SecureBytes
import com.bradania.latex.core.int
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Per-epoch 32-byte keys plus the owner key. [key] derives a per-purpose key from the
 * key of the requested epoch.
 */
class CoeditKeyring(val keys: Map<Int, ByteArray>, val ownerKey: ByteArray) {

    /**
     * An empty map yields 0, so rotating it would create epoch 1.
     */
    val epoch: Int get() = keys.keys.maxOrNull() ?: 0

    /**
     * Older epochs stay in the map, so key() still resolves them; for example, epochs {1,2} become
     * {1,2,3}.
     */
    fun rotated(): CoeditKeyring = CoeditKeyring(
        keys + (epoch + 1 to SecureBytes.random(32)),
        ownerKey,
    )

    /**
     * Returns null, rather than throwing, when no key exists for that epoch.
     */
    fun key(purpose: CoeditPurpose, epoch: Int): ByteArray? =
        keys[epoch]?.let { CoeditCrypto.derive(it, purpose.wire) }

    fun encoded(): ByteArray {
        val json = buildJsonObject {
            put(
                "keys",
                buildJsonObject {
                    // Sorting by string gives a fixed output order, though "10" comes before "2".
                    for ((e, k) in keys.entries.sortedBy { it.key.toString() }) {
                        put(e.toString(), Base64URL.encode(k))
                    }
                },
            )
            put("ownerKey", Base64URL.encode(ownerKey))
            put("v", 1)
        }
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    // Key bytes are compared by content, not by array identity.
    override fun equals(other: Any?): Boolean =
        other is CoeditKeyring && other.ownerKey.contentEquals(ownerKey) &&
            other.keys.keys == keys.keys &&
            keys.all { (e, k) -> other.keys.getValue(e).contentEquals(k) }

    /**
     * Hashes epoch numbers rather than key bytes; this stays consistent with equals because equal
     * rings share the same epoch set.
     */
    override fun hashCode(): Int = keys.keys.hashCode() * 31 + ownerKey.contentHashCode()

    companion object {
        fun first(ownerKey: ByteArray): CoeditKeyring =
            CoeditKeyring(mapOf(1 to SecureBytes.random(32)), ownerKey)

        fun decode(data: ByteArray): CoeditKeyring {
            val obj = jsonObjectOf(data)
            val keysObj = (obj?.get("keys")) as? JsonObject
            val ownerB64 = obj?.string("ownerKey")
            val ownerKey = ownerB64?.let { Base64URL.decode(it) }
            // The version must be exactly 1.
            if (obj == null || obj.int("v") != 1 || keysObj == null || ownerKey == null) {
                throw CoeditCryptoError()
            }
            // Keys must be positive decimal integers, so "0", "-1" or "a" throw.
            val keys = keysObj.mapKeys { (k, _) ->
                k.toIntOrNull()?.takeIf { it > 0 } ?: throw CoeditCryptoError()
            }.mapValues { (_, v) ->
                val key = (v as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?.let { Base64URL.decode(it) }
                if (key == null || key.size != 32) throw CoeditCryptoError()
                key
            }
            // Rejecting an empty keys object keeps a decoded ring's epoch at 1 or more.
            if (keys.isEmpty()) throw CoeditCryptoError()
            return CoeditKeyring(keys, ownerKey)
        }
    }
}
