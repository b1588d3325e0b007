package com.bradania.latex.stubs.relay

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.isoText
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import com.bradania.latex.core.coedit.CoeditCrypto
import com.bradania.latex.core.coedit.CoeditTicket
import com.bradania.latex.core.coedit.P256Key
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stand-in for the co-editing service's ticket issuer (used by the relay stand-in's dev endpoints
 * and by the account stand-in's ticket endpoint): mints ES256 JWS tickets the way [CoeditTicket]
 * verifies them, signed with a P-256 key made at start, and serves that key as a JWKS.
 */
class CoeditTicketSigner(
    val kid: String = "dev-" + Instant.now().epochSecond,
    private val key: P256Key = P256Key.generate(),
) {
    /** One minted ticket, as the ticket endpoints answer it. */
    class Issued(val ticket: String, val expiresAt: Instant) {
        /** `{"ticket","expiresAt"}` */
        fun json(): JsonObject = buildJsonObject { put("ticket", ticket); put("expiresAt", isoText(expiresAt)) }
    }

    /** A ticket for [sub] vouching for [email], valid for [lifetime]. */
    fun issue(sub: String, email: String, plan: String = "plus", lifetime: Duration = Duration.ofHours(1)): Issued {
        val expires = Instant.now().plus(lifetime)
        val header = buildJsonObject { put("alg", "ES256"); put("kid", kid) }
        val claims = buildJsonObject {
            put("aud", CoeditTicket.AUDIENCE)
            put("sub", sub)
            put("plan", plan)
            put("eml", CoeditTicket.emailHash(sub, email))
            put("exp", expires.epochSecond)
        }
        val signed = segment(header) + "." + segment(claims)
        // CoeditCrypto signs raw r||s, the form a JWS ES256 signature takes.
        val signature = CoeditCrypto.sign(signed.toByteArray(Charsets.UTF_8), key.raw)
        return Issued(signed + "." + Base64URL.encode(signature), expires)
    }

    /** The public key as a JWKS document: `{"keys":[{kty,crv,kid,x,y}]}`. */
    fun jwks(): JsonObject = buildJsonObject {
        put("keys", buildJsonArray {
            add(buildJsonObject {
                put("kty", "EC"); put("crv", "P-256"); put("kid", kid)
                // The public point is 0x04 || X || Y.
                put("x", Base64URL.encode(key.publicKey.copyOfRange(1, 33)))
                put("y", Base64URL.encode(key.publicKey.copyOfRange(33, 65)))
            })
        })
    }

    private fun segment(obj: JsonObject): String = Base64URL.encode(obj.toString().toByteArray(Charsets.UTF_8))

    companion object {
        /** The `sub` a ticket names, read without checking its signature; null when unreadable. */
        fun subject(jws: String): String? {
            val payload = jws.split('.').getOrNull(1)?.let(Base64URL::decode) ?: return null
            return jsonObjectOf(payload)?.string("sub")?.takeIf { it.isNotEmpty() }
        }
    }
}
