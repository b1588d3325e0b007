package com.bradania.latex.core

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Platform-free token service: assemble the anon proof, add an optional `Bearer <bradania_session>`,
 * POST the token endpoint, cache the result and refresh it ahead of expiry. The anon proof is
 * supplied per call via [proofs], which makes this suspendable.
 */
class BradaniaTokenService(
    private val endpoint: String = "https://latex-token.example/api/latex/token",
    private val http: Http = UrlConnectionHttp(),
    private val proofs: suspend () -> Proofs,
) : TokenSource {

    /** A fresh anon-proof body plus the optional web-session bearer. */
    class Proofs(val body: JsonObject, val bradaniaSession: String?)

    sealed class TokenError(message: String) : Exception(message) {
        data class Refused(val status: Int, val code: String) : TokenError("$status $code")
        data object InvalidResponse : TokenError("invalid response")
    }

    /**
     * There is no lock, so two concurrent refreshes can both POST, and the last write wins.
     */
    @Volatile
    private var cached: CompileToken? = null

    /** Drop the cached credential. */
    fun invalidate() { cached = null }

    /**
     * A compile credential, reusing the cache while it is outside the refresh margin.
     * @throws TokenError on a refused / malformed exchange.
     */
    override suspend fun token(refresh: Boolean): CompileToken {
        // Read the field once so a concurrent invalidate() cannot null it between the check and
        // the return.
        val c = cached
        // Reuse the cached token only if it stays valid for at least five more minutes.
        if (!refresh && c != null && c.expiresAt.isAfter(Instant.now().plusSeconds(300L))) return c

        val p = proofs()
        val headers = buildMap {
            put("Content-Type", "application/json")
            p.bradaniaSession?.let { put("Authorization", "Bearer $it") }
        }
        val r = http.send("POST", endpoint, headers, p.body.toString().toByteArray(Charsets.UTF_8))
        val obj = jsonObjectOf(r.body)
        // The status is checked before any field is read. When the body is not JSON or has no
        // "error", the code falls back to "http_<status>", so a bare 503 becomes "503 http_503".
        if (r.status != 200) throw TokenError.Refused(r.status, obj?.string("error") ?: "http_${r.status}")

        val token = obj?.string("token")
        val plan = obj?.string("plan")
        val expiresAt = instantOf(obj?.string("expiresAt"))
        // A single non-string entry rejects the whole list and ends in InvalidResponse. An empty
        // array is still accepted.
        val servers = (obj?.get("servers") as? JsonArray)
            ?.takeIf { it.all { e -> e is JsonPrimitive && e.isString } }
            ?.map { it.jsonPrimitive.content }
        if (token == null || plan == null || expiresAt == null || servers == null)
            throw TokenError.InvalidResponse

        val fresh = CompileToken(token, plan, expiresAt, servers)
        cached = fresh
        return fresh
    }
}
