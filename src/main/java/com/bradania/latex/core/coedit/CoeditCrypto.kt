package com.bradania.latex.core.coedit

import com.bradania.latex.core.AESGCM
import com.bradania.latex.core.SecureBytes
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// Coedit core: the small cryptographic core shared by realtime collaboration.
//
//   derive() HKDF             HMAC-SHA256
//   seal()   AES-GCM          the AAD string is authenticated with the box
//   signing  ECDSA P-256      raw r||s signatures
//
// A sealed box only opens under the same AAD it was sealed with.
object CoeditCrypto {

    /**
     * Every derivation and context string starts with this, so changing it changes all derived
     * keys and signed bytes.
     */
    const val PREFIX = "bradania-coedit/v1"

    private val zeroSalt = ByteArray(32)

    /** HKDF-SHA256 with one output block: prk = HMAC(salt, ikm), okm = HMAC(prk, "$PREFIX $purpose" || 0x01). */
    fun derive(ikm: ByteArray, purpose: String, salt: ByteArray? = null): ByteArray {
        val prk = hmac(salt ?: zeroSalt, ikm)
        // One HMAC block yields exactly 32 bytes. The purpose follows a space, not the "|" used by
        // context().
        return hmac(prk, "$PREFIX $purpose".toByteArray() + byteArrayOf(1))
    }

    /** A context string: the version prefix, then each part. */
    fun context(vararg parts: String): String =
        (listOf(PREFIX) + parts.toList()).joinToString("|")

    internal fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    /** AES-GCM under [key], authenticating [aad]; a fresh 12-byte nonce unless one is given. */
    fun seal(plaintext: ByteArray, key: ByteArray, aad: String, nonce: ByteArray? = null): ByteArray =
        AESGCM.seal(plaintext, key, aad.toByteArray(), nonce ?: SecureBytes.random(AESGCM.NONCE_BYTES))

    fun open(box: ByteArray, key: ByteArray, aad: String): ByteArray =
        try {
            AESGCM.open(box, key, aad.toByteArray())
        } catch (e: Exception) {
            // Every AESGCM failure surfaces as the same error, whether the key, the AAD or the
            // bytes were wrong.
            throw CoeditCryptoError()
        }

    // Encrypt to a device key via ECDH with an ephemeral P-256 key. The output
    // is the 65-byte uncompressed ephemeral public key followed by the sealed box.

    fun sealTo(
        plaintext: ByteArray,
        recipient: ByteArray,
        aad: String,
        ephemeral: P256Key = P256Key.generate(),
        nonce: ByteArray? = null,
    ): ByteArray {
        val agreed = agree(ephemeral, agreementKey(recipient))
        val key = sealKey(agreed, ephemeral.publicKey, recipient)
        return ephemeral.publicKey + seal(plaintext, key, aad, nonce)
    }

    /** Open a [sealTo] box; every failure is the same [CoeditCryptoError]. */
    fun openSealed(sealed: ByteArray, privateKey: P256Key, aad: String): ByteArray {
        // A box must exceed 93 bytes: 65 for the ephemeral key plus more than 28 for the sealed
        // part. Shorter input fails before any ECDH.
        if (sealed.size <= 93) throw CoeditCryptoError()
        val ephemeral = sealed.copyOfRange(0, 65)
        val agreed = try {
            agree(privateKey, agreementKey(ephemeral))
        } catch (e: Exception) {
            throw CoeditCryptoError()
        }
        // The salt order must match sealTo, ephemeral key first and recipient second, or the two
        // sides derive different keys.
        val key = sealKey(agreed, ephemeral, privateKey.publicKey)
        return open(sealed.copyOfRange(65, sealed.size), key, aad)
    }

    /**
     * Salting with both public keys ties the seal key to this ephemeral key and recipient, not
     * just to the shared secret.
     */
    private fun sealKey(secret: ByteArray, ephemeral: ByteArray, recipient: ByteArray): ByteArray =
        derive(secret, "seal", ephemeral + recipient)

    private fun agree(mine: P256Key, theirs: PublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH").run {
            init(privateKey(mine.raw))
            doPhase(theirs, true)
            generateSecret()
        }

    /** Parse an X9.63 public key; anything malformed becomes [CoeditCryptoError]. */
    internal fun agreementKey(x963: ByteArray): PublicKey =
        try {
            publicKey(x963)
        } catch (e: Exception) {
            throw CoeditCryptoError()
        }

    // Signatures are raw r||s (64 bytes). JCA emits DER, so it is converted.

    fun sign(message: ByteArray, privateKey: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(this@CoeditCrypto.privateKey(privateKey))
            update(message)
        }.sign()
        return rawSignature(signature)
    }

    /** Check a raw r||s signature; any malformed input simply fails verification. */
    fun verify(signature: ByteArray, message: ByteArray, publicKey: ByteArray): Boolean {
        // Anything but 64 bytes is rejected before DER is built from it.
        if (signature.size != 64) return false
        return try {
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(this@CoeditCrypto.publicKey(publicKey))
                update(message)
            }.verify(derSignature(signature))
        } catch (e: Throwable) {
            false
        }
    }

    /** Prefix [bytes] with "$context|", binding them to the context. */
    internal fun signed(context: String, bytes: ByteArray): ByteArray =
        "$context|".toByteArray() + bytes

    /**
     * The curve parameters are looked up once, on first use.
     */
    private val p256: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    private fun privateKey(raw: ByteArray): PrivateKey {
        require(raw.size == 32) { "a P-256 private key is 32 bytes" }
        // Signum 1 reads the bytes as an unsigned big-endian scalar.
        return KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(BigInteger(1, raw), p256))
    }

    /** An uncompressed point (0x04 || x || y), checked to lie on the curve. */
    private fun publicKey(x963: ByteArray): PublicKey {
        require(x963.size == 65 && x963[0] == 4.toByte()) { "not an uncompressed P-256 point" }
        val x = BigInteger(1, x963.copyOfRange(1, 33))
        val y = BigInteger(1, x963.copyOfRange(33, 65))
        val curve = p256.curve
        val p = (curve.field as ECFieldFp).p
        // Rejects coordinates at or above p and points off y² = x³ + ax + b, so an off-curve point
        // never reaches ECDH or verification.
        require(x < p && y < p && y.pow(2).mod(p) == (x.pow(3) + curve.a * x + curve.b).mod(p)) { "not on P-256" }
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), p256))
    }

    private fun rawSignature(der: ByteArray): ByteArray {
        // The SEQUENCE header is 2 bytes, or 3 with a long-form (0x81) length.
        var i = if (der[1] == 0x81.toByte()) 3 else 2
        fun integer(): ByteArray {
            check(der[i] == 2.toByte())
            val length = der[i + 1].toInt()
            val value = der.copyOfRange(i + 2, i + 2 + length)
            i += 2 + length
            // A DER integer carries a leading 0x00 when its top bit is set, so r or s can be 33
            // bytes; fixed() brings it to 32.
            return fixed(BigInteger(1, value))
        }
        return integer() + integer()
    }

    private fun derSignature(raw: ByteArray): ByteArray {
        fun integer(half: ByteArray): ByteArray {
            // The minimal signed form: a half starting with 0x80 becomes 33 bytes with a 0x00
            // prefix, as a positive DER integer needs.
            val minimal = BigInteger(1, half).toByteArray()
            return byteArrayOf(2, minimal.size.toByte()) + minimal
        }
        val body = integer(raw.copyOfRange(0, 32)) + integer(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
}
