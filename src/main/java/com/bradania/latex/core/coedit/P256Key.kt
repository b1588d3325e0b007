/*
 * Creates a fresh P-256 keypair with the JCA EC generator and turns its BigInteger scalar and
 * point coordinates into byte arrays.
 */
package com.bradania.latex.core.coedit

import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/** A P-256 keypair: the raw private scalar and the uncompressed (0x04 || X || Y) public point. */
class P256Key(val raw: ByteArray, val publicKey: ByteArray) {
    companion object {
        fun generate(): P256Key {
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(ECGenParameterSpec("secp256r1"))
            val pair = generator.generateKeyPair()
            val point = (pair.public as ECPublicKey).w
            val scalar = (pair.private as ECPrivateKey).s
            // The public bytes are the 0x04 prefix, then X, then Y, with each coordinate converted
            // by fixed in the same way as the scalar.
            return P256Key(fixed(scalar), byteArrayOf(0x04) + fixed(point.affineX) + fixed(point.affineY))
        }
    }
}
