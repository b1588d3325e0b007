package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import kotlinx.serialization.Serializable

/**
 * Per-device agreement key (raw + public), the optional project keyring, the optional
 * owner signing key and pending `invites`, all stored as base64url strings.
 */
@Serializable
public data class CoeditSecrets(
    public val deviceKey: String,
    public val devicePublicKey: String,
    public val keyring: String? = null,
    /** The 32-byte owner signing key as base64url, or null. */
    public val ownerSigningKey: String? = null,
    public val invites: Map<String, String> = emptyMap(),
) {
    /**
     * A fresh device starts with no keyring, no owner signing key and no invites.
     */
    public constructor(deviceKey: P256Key) : this(
        Base64URL.encode(deviceKey.raw),
        Base64URL.encode(deviceKey.publicKey),
    )

    /** The device agreement key, or throws CoeditCryptoError when the stored bytes are corrupt. */
    @Throws(CoeditCryptoError::class)
    public fun agreementKey(): P256Key {
        val raw = Base64URL.decode(deviceKey)
        val public = Base64URL.decode(devicePublicKey)
        // Throws when either string fails to decode or the raw key is not exactly 32 bytes.
        if (raw == null || raw.size != 32 || public == null) throw CoeditCryptoError()
        return P256Key(raw, public)
    }

    /** The signing key, or null when no owner signing key is stored. */
    public fun signingKey(): ByteArray? {
        // Only an absent key gives null; a stored value that fails to decode or is not 32 bytes
        // throws instead.
        val raw = ownerSigningKey ?: return null
        val key = Base64URL.decode(raw) ?: throw CoeditCryptoError()
        if (key.size != 32) throw CoeditCryptoError()
        return key
    }

    /** The stored keyring, or null when none has been applied yet. */
    public fun ring(): CoeditKeyring? {
        // An absent keyring gives null, but a stored string that is not valid base64url throws
        // rather than counting as absent.
        val raw = keyring ?: return null
        val bytes = Base64URL.decode(raw) ?: throw CoeditCryptoError()
        return CoeditKeyring.decode(bytes)
    }

    /** A copy with the keyring replaced. */
    public fun withRing(ring: CoeditKeyring): CoeditSecrets = copy(keyring = Base64URL.encode(ring.encoded()))
}
