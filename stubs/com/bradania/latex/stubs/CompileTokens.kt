// Stands in for the trust between the account server (which issues compile tokens at
// /api/latex/token) and the compile servers (which check them): an HMAC-SHA256 signature over
// the account, the plan and the expiry, with a key both stand-ins share in one process.
package com.bradania.latex.stubs

import com.bradania.latex.core.string
import com.bradania.latex.core.tolerantJson
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Signs and checks compile tokens `cpt_<claims>.<signature>`, both parts base64url. The [key]
 * is new for every run unless one is given.
 */
class CompileTokens(private val key: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }) {

    /** What a valid token says: whose projects, which plan, and until when. */
    data class Claims(val subject: String, val plan: String, val expiresAt: Instant)

    fun issue(claims: Claims): String {
        val body = buildJsonObject {
            put("sub", claims.subject)
            put("plan", claims.plan)
            put("exp", claims.expiresAt.epochSecond)
        }.toString().toByteArray(Charsets.UTF_8)
        val payload = B64.encodeToString(body)
        return "cpt_$payload." + B64.encodeToString(sign(payload))
    }

    /** The claims of [token], or null when it is malformed, forged or expired at [now]. */
    fun verify(token: String, now: Instant = Instant.now()): Claims? {
        val parts = token.removePrefix("cpt_").takeIf { it != token }?.split('.') ?: return null
        if (parts.size != 2) return null
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[1]) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(signature, sign(parts[0]))) return null
        val o = runCatching {
            tolerantJson.parseToJsonElement(Base64.getUrlDecoder().decode(parts[0]).decodeToString()) as JsonObject
        }.getOrNull() ?: return null
        val subject = o.string("sub") ?: return null
        val plan = o.string("plan") ?: return null
        val expiresAt = o["exp"]?.jsonPrimitive?.longOrNull?.let(Instant::ofEpochSecond) ?: return null
        return Claims(subject, plan, expiresAt).takeIf { expiresAt.isAfter(now) }
    }

    private fun sign(payload: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(payload.toByteArray(Charsets.US_ASCII))

    private companion object {
        val B64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    }
}
