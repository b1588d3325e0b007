package com.bradania.latex.core

import com.bradania.family.FamilyEdition
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The account and billing API at [base]. Every call identifies the app through [client].
 */
public class BradaniaApi(
    public val client: ClientInfo,
    private val http: Http = UrlConnectionHttp(readTimeoutMs = 30000),
    public val base: String = "https://backend.example",
) {

    // -- auth (no session) --------------------------------------------

    /** Requests a sign-in code for [email]; [locale] is sent along. */
    public suspend fun requestCode(email: String, locale: String) {
        // Auth calls pass false for edition, so no X-Bradania-Backend header is sent; the response
        // body is ignored.
        call("POST", "/api/account/code", null, false, buildJsonObject { put("email", email); put("locale", locale) })
    }

    /** Exchanges the code for a session. */
    public suspend fun signIn(email: String, code: String): BradaniaSession {
        val o = call(
            "POST", "/api/account/session", null, false,
            buildJsonObject { put("email", email); put("code", code) },
        )
        val token = o?.string("token")
        val userId = o?.string("userId")
        // A token without the "rct_" prefix, or a missing userId, counts as an unreadable answer
        // rather than a session.
        if (token == null || !token.startsWith("rct_") || userId == null) invalidResponse()
        return BradaniaSession(token, userId, email.trim())
    }

    /** Ends [session] on the backend. */
    public suspend fun signOut(session: BradaniaSession) {
        // An error saying the session has already ended counts as success.
        try {
            call("DELETE", "/api/account/session", session, false)
        } catch (e: BradaniaApiError) {
            // Only an error flagged sessionEnded is swallowed; any other failure still reaches the
            // caller.
            if (!e.sessionEnded) throw e
        }
    }

    /** Deletes the account. */
    public suspend fun deleteAccount(session: BradaniaSession) {
        call("DELETE", "/api/account", session, false)
    }

    // -- entitlement & checkout -----------------------------------------------

    /** The entitlement the backend grants. An unreadable answer throws. */
    public suspend fun entitlement(session: BradaniaSession): Entitlement =
        entitlementOf(call("GET", "/api/entitlement", session))

    /** Starts the trial on [platform]. */
    public suspend fun claimTrial(session: BradaniaSession, platform: String): Entitlement =
        entitlementOf(call("POST", "/api/entitlement/claim", session, body = buildJsonObject {
            put("platform", platform)
            put("kind", "trial")
        }))

    /** Claims a Google Play purchase, together with any family proofs. */
    public suspend fun claimPlay(
        session: BradaniaSession,
        kind: String,
        productId: String,
        purchaseToken: String,
        proofs: FamilyProofs = FamilyProofs.NONE,
    ): Entitlement = entitlementOf(call("POST", "/api/entitlement/claim", session, body = buildJsonObject {
        put("platform", "google")
        put("kind", kind)
        put("packageName", PACKAGE)
        put("productId", productId)
        put("purchaseToken", purchaseToken)
        proofs.putInto(this)
    }))

    /** Starts a checkout for [product]. */
    public suspend fun checkout(session: BradaniaSession, product: CheckoutProduct): Checkout =
        checkoutOf(call("POST", "/api/entitlement/checkout", session, body = buildJsonObject {
            put("product", product.wire)
        }))

    // -- family -----------------------------------------------------

    /** Asks the backend what [proofs] grant in the family. */
    public suspend fun familyCheck(session: BradaniaSession, proofs: FamilyProofs): FamilyAnswer =
        FamilyAnswer.of(call("POST", "/api/family/check", session, body = proofs.toJson()))
            ?: invalidResponse()

    /** Issues a family code. */
    public suspend fun familyCode(session: BradaniaSession): IssuedCode {
        val o = call("POST", "/api/family/code", session, body = EMPTY_BODY)
        // A missing code throws, but expiresAt and edition are passed on even when absent.
        val code = o?.string("code")?.let { FamilyCode.normalize(it) } ?: invalidResponse()
        return IssuedCode(code, instantOf(o.string("expiresAt")), o.string("edition"))
    }

    /** Starts an upgrade checkout backed by [proofs]. */
    public suspend fun upgradeCheckout(session: BradaniaSession, proofs: FamilyProofs): Checkout =
        checkoutOf(call("POST", "/api/upgrade-checkout", session, body = proofs.toJson()))

    /** The self-service portal URL. */
    public suspend fun manage(session: BradaniaSession): String =
        call("POST", "/api/latex/manage", session, body = EMPTY_BODY).httpsUrl("url")

    // -- realtime co-editing ----------------------------------

    /** Fetches a co-editing ticket. */
    public suspend fun coeditTicket(session: BradaniaSession): CoeditIssuedTicket {
        val o = call("POST", "/api/latex/coedit/ticket", session, body = buildJsonObject {
            put("email", session.email)
        })
        val ticket = o?.string("ticket")
        val expiresAt = instantOf(o?.string("expiresAt"))
        // Both ticket and expiresAt must be present; relay alone may be absent.
        if (ticket == null || expiresAt == null) invalidResponse()
        return CoeditIssuedTicket(ticket = ticket, expiresAt = expiresAt, relay = o.string("relay"))
    }

    // -- decoding that only accepts whole answers ---------------------------

    private fun entitlementOf(o: JsonObject?): Entitlement =
        o?.let { runCatching { json.decodeFromJsonElement(Entitlement.serializer(), it) }.getOrNull() }
            ?: invalidResponse()

    /**
     * checkoutUrl must be https or this throws; transactionId may be null.
     */
    private fun checkoutOf(o: JsonObject?): Checkout =
        Checkout(url = o.httpsUrl("checkoutUrl"), transactionId = o?.string("transactionId"))

    /** A missing field is a missing answer, not an invitation to default. */
    private fun JsonObject?.httpsUrl(key: String): String {
        return this?.string(key)?.takeIf { it.startsWith("https://") } ?: invalidResponse()
    }
    /**
     * Status 200 marks a 2xx reply whose body lacked the expected shape, as opposed to an HTTP
     * error.
     */
    private fun invalidResponse(): Nothing = throw BradaniaApiError(200, "invalid_response")

    // -- one exchange ---------------------------------------------------------

    /**
     * @param edition Whether to send `X-Bradania-Backend`.
     */
    private suspend fun call(
        method: String,
        path: String,
        session: BradaniaSession?,
        edition: Boolean = true,
        body: JsonObject? = null,
    ): JsonObject? {
        val headers = buildMap {
            put("Accept", "application/json")
            put("X-Bradania-Client", client.header)
            // Sent on every call unless the caller passes edition = false.
            if (edition) put("X-Bradania-Backend", FamilyEdition.LATEX.id)
            session?.let { put("Authorization", "Bearer ${it.token}") }
            if (body != null) put("Content-Type", "application/json")
        }
        val r = http.send(method, base.trimEnd('/') + path, headers, body?.toString()?.toByteArray())
        // An empty body yields null, so a 2xx with no content reaches decoders as null and they
        // throw invalid_response.
        val o = if (r.body.isEmpty()) null else jsonObjectOf(r.body)

        // Any status outside 2xx throws, even with no body; errorCode is then derived from the
        // status alone.
        if (r.status !in 200..299) {
            // The reason is read only from a nested "error" object; a flat body leaves it null.
            val reason = (o?.get("error") as? JsonObject)?.string("reason")
            throw BradaniaApiError(
                status = r.status,
                code = errorCode(o, r.status),
                retryAfter = r.header("Retry-After")?.trim()?.toIntOrNull(),
                reason = reason,
            )
        }
        // May be null on success; callers that need fields must check.
        return o
    }

    public companion object {
        public const val PACKAGE: String = "com.bradania.latex"
        public const val PLAY_PRO: String = "com.bradania.latex.pro"

        /** The own Plus subscription product. */
        public const val PLAY_PLUS: String = "com.bradania.latex.plus"

        /** Where a subscriber manages or cancels the subscription. */
        public const val PLAY_SUBSCRIPTIONS: String =
            "https://play.google.com/store/account/subscriptions?sku=$PLAY_PLUS&package=$PACKAGE"

        /**
         * Sent where a body is expected but has no fields, so the request carries "{}" and a
         * Content-Type header.
         */
        private val EMPTY_BODY: JsonObject = JsonObject(emptyMap())
    }
}
