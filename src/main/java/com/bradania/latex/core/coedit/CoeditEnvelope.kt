package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import kotlinx.serialization.Serializable

/**
 * One device's copy of a project's signed keyring, sealed to that device's key. `epoch` mirrors the
 * keyring's and scopes the seal's context; the owner's signature covers the sealed bytes.
 */
@Serializable
data class CoeditEnvelope(val epoch: Int, val sealed: String, val sig: String) {
    /**
     * Open as a recipient: verify the owner's signature before the seal opens, then open under this
     * device's private key; returns the keyring. Throws [CoeditCryptoError] on a bad signature or a
     * keyring that doesn't match the envelope.
     */
    fun open(project: String, device: String, privateKey: P256Key, ownerKey: ByteArray): CoeditKeyring {
        // The context binds project, device and epoch, so an envelope copied to another device,
        // project or epoch fails the signature check.
        val ctx = context(project, device, epoch)
        val sealedBytes = Base64URL.decode(sealed)
        val sigBytes = Base64URL.decode(sig)
        // Undecodable fields and bad signatures raise the same error, and only signed bytes ever
        // reach openSealed.
        if (sealedBytes == null || sigBytes == null
            || !CoeditCrypto.verify(sigBytes, CoeditCrypto.signed(ctx, sealedBytes), ownerKey)
        ) throw CoeditCryptoError()
        val keyring = CoeditKeyring.decode(CoeditCrypto.openSealed(sealedBytes, privateKey, ctx))
        // Enforce the inner keyring agrees with the envelope's cleartext headers.
        if (keyring.epoch != epoch || !keyring.ownerKey.contentEquals(ownerKey)) throw CoeditCryptoError()
        return keyring
    }

    companion object {
        internal fun context(project: String, device: String, epoch: Int): String =
            CoeditCrypto.context("envelope", project, device, epoch.toString())

        /** Seal [keyring] to one device's key. */
        fun make(
            keyring: CoeditKeyring,
            project: String,
            device: String,
            deviceKey: ByteArray,
            owner: ByteArray,
        ): CoeditEnvelope {
            // Uses keyring.epoch, the same value stored as the header epoch, so open rebuilds an
            // identical context.
            val ctx = context(project, device, keyring.epoch)
            val sealedBytes = CoeditCrypto.sealTo(keyring.encoded(), deviceKey, ctx)
            val sigBytes = CoeditCrypto.sign(CoeditCrypto.signed(ctx, sealedBytes), owner)
            return CoeditEnvelope(keyring.epoch, Base64URL.encode(sealedBytes), Base64URL.encode(sigBytes))
        }
    }
}
