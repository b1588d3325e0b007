package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import com.bradania.latex.core.wireJson
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The coedit ticket JWS: only `ES256` is accepted, its `kid` must match a key in the pinned JWKS,
 * and the `aud` is fixed. Any structural, signature or claim failure is refused with a [Problem].
 */
data class CoeditTicket(val jws: String, val claims: Claims) {

  @Serializable
  data class Claims(val aud: String, val sub: String, val plan: String, val eml: String, val exp: Long)

  /** One public key from the pinned JWKS. [publicKey] is the uncompressed SEC1 point the verifier takes. */
  class Key(val kid: String, val publicKey: ByteArray) {
    override fun equals(other: Any?): Boolean =
      other is Key && other.kid == kid && other.publicKey.contentEquals(publicKey)

    /**
     * Content-based, to agree with equals on the key bytes.
     */
    override fun hashCode(): Int = 31 * kid.hashCode() + publicKey.contentHashCode()

    companion object {
      /**
       * Parses one `P-256` JWK into a [Key], or null when it is not a well-formed uncompressed P-256
       * public key.
       */
      fun jwk(jwk: JsonObject): Key? {
        val kid = jwk.string("kid")
        val x = jwk.string("x")?.let(Base64URL::decode)
        val y = jwk.string("y")?.let(Base64URL::decode)
        // Each coordinate must be exactly 32 bytes, so the point is always 65 bytes.
        if (jwk.string("kty") != "EC" || jwk.string("crv") != "P-256" || kid == null || x == null || y == null ||
          x.size != 32 || y.size != 32
        ) return null
        // Uncompressed SEC1: 0x04 || X || Y.
        val point = byteArrayOf(0x04) + x + y
        return Key(kid, point)
      }

      /** Every usable key of a JWKS document's `keys` array. */
      fun set(data: ByteArray): List<Key> {
        val document = jsonObjectOf(data)
        // A document without a keys array yields no keys, and every verify then fails with KEY.
        val keys = document?.get("keys") as? JsonArray ?: return emptyList()
        return keys.mapNotNull { (it as? JsonObject)?.let(::jwk) }
      }
    }
  }

  internal companion object {
    /** The required `aud`. */
    const val AUDIENCE = "bradania-coedit"

    /**
     * Verifies a ticket JWS against the pinned keys at [now]: the `ES256` algorithm, a matching
     * pinned `kid`, a P-256 signature over the exact signed bytes, a non-empty `sub`, the fixed
     * `aud`, and unexpired. The first failing stage names the refusal.
     */
    fun verify(jws: String, keys: List<Key>, now: Instant = Instant.now()): CoeditTicket {
      val parts = jws.split('.')
      if (parts.size != 3) throw Problem(Problem.Kind.MALFORMED)
      val header = Base64URL.decode(parts[0])?.let(::jsonObjectOf)
      val payload = Base64URL.decode(parts[1])
      val signature = Base64URL.decode(parts[2])
      if (header == null || payload == null || signature == null) throw Problem(Problem.Kind.MALFORMED)

      if (header.string("alg") != "ES256") throw Problem(Problem.Kind.ALGORITHM)
      val kid = header.string("kid")
      // A missing header kid never matches, so it is refused as KEY. With duplicate kids, the
      // first key in the list wins.
      val key = keys.firstOrNull { it.kid == kid } ?: throw Problem(Problem.Kind.KEY)
      // The signature covers the two segments exactly as received. Re-encoding the decoded header
      // or payload could change the bytes and fail verification.
      val signed = "${parts[0]}.${parts[1]}".toByteArray(Charsets.UTF_8)
      if (!CoeditCrypto.verify(signature, signed, key.publicKey)) throw Problem(Problem.Kind.SIGNATURE)

      // Claims are parsed only after the signature holds. A payload that is not JSON, lacks a
      // field or has an empty sub is refused as CLAIMS.
      val claims = claimsOf(payload)?.takeIf { it.sub.isNotEmpty() } ?: throw Problem(Problem.Kind.CLAIMS)
      if (claims.aud != AUDIENCE) throw Problem(Problem.Kind.AUDIENCE)
      // An exp equal to now is already expired: exp 1000 at now 1000 is refused.
      if (claims.exp <= now.epochSecond) throw Problem(Problem.Kind.EXPIRED)
      return CoeditTicket(jws, claims)
    }

    /**
     * A joiner's `emailHash`: `Base64URL(SHA-256(...))` over [CoeditCrypto.context] of the `email`
     * purpose, the [account] and the trimmed, lowercased address.
     */
    fun emailHash(account: String, email: String): String {
      val normalized = email.trim().lowercase()
      val digest = MessageDigest.getInstance("SHA-256")
        .digest(CoeditCrypto.context("email", account, normalized).toByteArray())
      return Base64URL.encode(digest)
    }

    /**
     * Whether [jws] signs by a pinned [keys] key (exp ignored) AND binds [account] — its `sub` — to
     * [email], by recomputing the `emailHash`.
     */
    fun vouches(jws: String, account: String, email: String, keys: List<Key>): Boolean {
      // Instant.MIN makes the expiry check pass for any exp above its epoch second, so an expired
      // ticket can still vouch. Any Problem becomes false.
      val ticket = runCatching { verify(jws, keys, Instant.MIN) }.getOrNull() ?: return false
      return ticket.claims.sub == account && ticket.claims.eml == emailHash(account, email)
    }

    private fun claimsOf(payload: ByteArray): Claims? =
      runCatching { wireJson.decodeFromString(Claims.serializer(), payload.decodeToString()) }.getOrNull()
  }

  /** A closed set of reasons the ticket is refused. */
  internal class Problem(val kind: Kind) : Exception(kind.wire) {
    internal enum class Kind(val wire: String) {
      MALFORMED("malformed"), ALGORITHM("algorithm"), KEY("key"),
      SIGNATURE("signature"), CLAIMS("claims"), AUDIENCE("audience"), EXPIRED("expired")
    }
  }
}
