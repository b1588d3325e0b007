package com.bradania.latex.core

import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

// AES-GCM sealing of the traffic with the paired computer, under a 32-byte key that both
// sides derive from the pairing code.
object ComputerEnvelope {
    fun newKey(): ByteArray = SecureBytes.random(AESGCM.KEY_BYTES) // 256-bit

    /** AES-GCM seal under a 32-byte key with a 12-byte nonce (random unless given). */
    fun seal(
        key: ByteArray, plaintext: ByteArray,
        nonce: ByteArray = SecureBytes.random(AESGCM.NONCE_BYTES),
    ): ByteArray {
        // Wrong sizes throw here, whereas open reports them as null.
        require(key.size == AESGCM.KEY_BYTES && nonce.size == AESGCM.NONCE_BYTES)
        return AESGCM.seal(plaintext, key = key, nonce = nonce)
    }

    /** Returns the plaintext, or null if the sizes are wrong or opening fails (tampered or wrong key). */
    fun open(key: ByteArray, sealed: ByteArray): ByteArray? {
        // 28 = 12-byte nonce + 16-byte tag at the least
        if (key.size != AESGCM.KEY_BYTES || sealed.size < AESGCM.MIN_BOX_BYTES) {
            return null
        }
        return try {
            AESGCM.open(sealed, key = key)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Both sides must use the same count, or the derived keys differ and every open fails.
     */
    const val PAIRING_ROUNDS = 120_000

    /** PBKDF2-HMAC-SHA256 of the pairing code → the shared channel key. */
    fun keyFromPairingCode(code: String, salt: ByteArray): ByteArray {
        // 256 is the key length in bits, giving the 32 bytes that seal and open require.
        val spec = PBEKeySpec(code.toCharArray(), salt, PAIRING_ROUNDS, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    // Standard Base64 helpers; unb64 returns null for null or malformed input.
    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun unb64(text: String?): ByteArray? = text?.let {
        try {
            Base64.getDecoder().decode(it)
        } catch (_: Throwable) {
            null
        }
    }
}
