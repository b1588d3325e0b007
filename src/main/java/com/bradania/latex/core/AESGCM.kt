/*
 * Encrypts and decrypts with AES-GCM using self-contained boxes. seal puts the 12-byte nonce in
 * front of the ciphertext and its 16-byte tag. open reads the nonce back from the box's first 12
 * bytes, so the same key and aad must be passed to both.
 */
package com.bradania.latex.core

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESGCM {
    const val KEY_BYTES = 32
    const val NONCE_BYTES = 12
    const val TAG_BYTES = 16
    /**
     * The smallest valid box is 28 bytes, which is what sealing an empty plaintext produces.
     */
    const val MIN_BOX_BYTES = NONCE_BYTES + TAG_BYTES

    /** Seals [plaintext] into a box laid out as <nonce><ciphertext+tag>. */
    fun seal(
        plaintext: ByteArray,
        key: ByteArray,
        aad: ByteArray = ByteArray(0),
        nonce: ByteArray = SecureBytes.random(NONCE_BYTES),
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BYTES * 8, nonce),
        )
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        return nonce + cipher.doFinal(plaintext)
    }

    /** Opens a <nonce><ciphertext+tag> box, or throws if the tag does not verify. */
    fun open(box: ByteArray, key: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        require(box.size >= MIN_BOX_BYTES) { "not a box" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(TAG_BYTES * 8, box, 0, NONCE_BYTES),
        )
        if (aad.isNotEmpty()) cipher.updateAAD(aad)
        // The tag is checked here. For example, a 40-byte box decrypts 28 bytes from offset 12 and
        // yields 12 plaintext bytes.
        return cipher.doFinal(box, NONCE_BYTES, box.size - NONCE_BYTES)
    }
}
