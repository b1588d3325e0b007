// Stands in for the app's own account server (platform.apiBase; BRADANIA_LATEX_API on desktop),
// as core/BradaniaApi, core/BradaniaTokenService and core/AppUpdate call it. Sign-in and billing
// are not rebuilt: a sign-in code is printed on this console in place of the mail, and the store
// is unpaid — every account has the free plan, no trial or purchase is ever granted, and only a
// test's own call to [AccountApi.grant] sets another entitlement. Compile tokens name the
// CompileService stand-in; co-editing tickets are signed like the relay stand-in's. Loopback only.
package com.bradania.latex.stubs

import com.bradania.latex.core.string
import com.bradania.latex.stubs.relay.CoeditTicketSigner
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The account API on [port] (0 = any free port). Compile tokens list [compileServers];
 * `/api/app-update` answers the versions [setting] gives for `latestVersion` and
 * `minimumVersion` (by default the system properties `bradania.stub.latestVersion` /
 * `bradania.stub.minimumVersion`, else the variables `BRADANIA_STUB_LATEST_VERSION` /
 * `BRADANIA_STUB_MINIMUM_VERSION`). Co-editing tickets are signed by [coeditTickets] and name
 * [relay] when one is given.
 */
class AccountApi(
    private val compileServers: List<String>,
    private val tokens: CompileTokens,
    private val setting: (String) -> String? = ::standInSetting,
    private val coeditTickets: CoeditTicketSigner = CoeditTicketSigner(),
    private val relay: String? = null,
) {
    private class Account(val userId: String, val email: String, var entitlement: JsonObject? = null)
    private class Code(val code: String, val expiresAt: Instant)

    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val codes = mutableMapOf<String, Code>()
    private val sessions = mutableMapOf<String, Account>()
    private var server: HttpServer? = null

    /** `http://<loopback>:<port>`, once started: the API base. */
    val url: String get() = server!!.url

    fun start(port: Int = 0): AccountApi {
        server = loopbackServer(port, ::handle).also { it.start() }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    /** The sign-in code last made for [email], as the console shows it; null when none is pending. */
    @Synchronized
    fun codeFor(email: String): String? = codes[normal(email)]?.code

    /** Gives the account of [email] [entitlement] (Entitlement JSON). For tests only; no route does this. */
    @Synchronized
    fun grant(email: String, entitlement: JsonObject) {
        account(normal(email)).entitlement = entitlement
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        when (exchange.requestMethod + " " + path) {
            "POST /api/account/code" -> requestCode(exchange)
            "POST /api/account/session" -> signIn(exchange)
            "DELETE /api/account/session" -> signedIn(exchange)?.let {
                sessions.remove(exchange.bearer())
                exchange.reply(204, null)
            }
            "DELETE /api/account" -> signedIn(exchange)?.let { a ->
                sessions.values.removeIf { it === a }
                accounts.remove(a.email)
                exchange.reply(204, null)
            }
            "GET /api/entitlement" -> signedIn(exchange)?.let { exchange.reply(200, entitlementOf(it)) }
            "POST /api/entitlement/claim", "POST /api/entitlement/checkout", "POST /api/upgrade-checkout" ->
                signedIn(exchange)?.let { exchange.error(503, "store_unavailable", "unpaid_stand_in") }
            "POST /api/latex/manage" ->
                signedIn(exchange)?.let { exchange.error(503, "portal_unavailable", "unpaid_stand_in") }
            "POST /api/family/code" ->
                signedIn(exchange)?.let { exchange.error(403, "family_code_unavailable", "not_an_owner") }
            "POST /api/family/check" -> signedIn(exchange)?.let {
                val code = exchange.jsonBody()?.string("familyCode")
                exchange.reply(200, buildJsonObject {
                    put("eligible", false)
                    put("reason", if (code != null) "code_invalid" else "no_upgrade")
                })
            }
            "POST /api/latex/token" -> compileToken(exchange)
            "POST /api/latex/coedit/ticket" -> signedIn(exchange)?.let { a ->
                // `{email}` → `{ticket, expiresAt, relay?}`, the ticket carrying the account's plan.
                val issued = coeditTickets.issue(a.userId, a.email, planOf(a.entitlement))
                exchange.reply(200, JsonObject(issued.json() + listOfNotNull(relay?.let { "relay" to JsonPrimitive(it) })))
            }
            "GET /api/app-update" -> appUpdate(exchange)
            else -> exchange.error(404, "not_found", null)
        }
    }

    /** `{email, locale}`: a new 6-digit code for the address, printed here in place of the mail. */
    private fun requestCode(exchange: HttpExchange) {
        val email = exchange.jsonBody()?.string("email")?.let(::normal)
        if (email == null || !EMAIL.matches(email)) return exchange.error(400, "invalid_request", "email")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = Code(code, Instant.now().plus(CODE_LIFETIME))
        println("[account stand-in] sign-in code for $email: $code")
        exchange.reply(200, JsonObject(emptyMap()))
    }

    /** `{email, code}` → `{token, userId}`; a code works once, within its lifetime. */
    private fun signIn(exchange: HttpExchange) {
        val body = exchange.jsonBody()
        val email = body?.string("email")?.let(::normal)
        val pending = email?.let { codes[it] }
        if (email == null || pending == null || pending.code != body.string("code")?.trim() ||
            pending.expiresAt.isBefore(Instant.now())
        ) return exchange.error(400, "code_invalid", null)
        codes.remove(email)
        val account = account(email)
        val token = "rct_" + randomText(32)
        sessions[token] = account
        exchange.reply(200, buildJsonObject { put("token", token); put("userId", account.userId) })
    }

    /** `{token, plan, expiresAt, servers}` for a signed-in session; errors are flat `{error}`. */
    private fun compileToken(exchange: HttpExchange) {
        val account = exchange.bearer()?.let { sessions[it] }
            ?: return exchange.reply(401, buildJsonObject { put("error", "session_invalid") })
        val expiresAt = Instant.now().plus(TOKEN_LIFETIME)
        val plan = planOf(account.entitlement)
        exchange.reply(200, buildJsonObject {
            put("token", tokens.issue(CompileTokens.Claims(account.userId, plan, expiresAt)))
            put("plan", plan)
            put("expiresAt", expiresAt.toString())
            put("servers", JsonArray(compileServers.map(::JsonPrimitive)))
        })
    }

    /** One entry per platform key `latex-<os>`, with the versions the settings give. */
    private fun appUpdate(exchange: HttpExchange) {
        val latest = setting("latestVersion")
        val minimum = setting("minimumVersion")
        exchange.reply(200, buildJsonObject {
            for (os in listOf("linux", "macos", "windows", "android")) put("latex-$os", buildJsonObject {
                latest?.let { put("latestVersion", it) }
                minimum?.let { put("minimumVersion", it) }
            })
        })
    }

    private fun entitlementOf(account: Account): JsonObject = JsonObject(
        mapOf("userId" to JsonPrimitive(account.userId), "serverTime" to JsonPrimitive(Instant.now().toString())) +
            (account.entitlement ?: emptyMap()),
    )

    /** The compile plan a granted entitlement stands for; free without one. */
    private fun planOf(entitlement: JsonObject?): String {
        fun flag(part: String, key: String) =
            ((entitlement?.get(part) as? JsonObject)?.get(key) as? JsonPrimitive)?.booleanOrNull == true
        return when {
            flag("plus", "active") -> "plus"
            flag("pro", "owned") || flag("trial", "active") -> "pro"
            else -> "free"
        }
    }

    /** The account of the session's bearer; otherwise answers 401 `session_invalid` and gives null. */
    private fun signedIn(exchange: HttpExchange): Account? =
        exchange.bearer()?.let { sessions[it] } ?: run { exchange.error(401, "session_invalid", null); null }

    private fun account(email: String): Account =
        accounts.getOrPut(email) { Account("usr_" + randomText(12), email) }

    private fun randomText(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun normal(email: String) = email.trim().lowercase()

    /** `{"error":{"code","reason"}}`, as the account server words its errors. */
    private fun HttpExchange.error(status: Int, code: String, reason: String?) =
        reply(status, buildJsonObject {
            put("error", buildJsonObject { put("code", code); reason?.let { put("reason", it) } })
        })

    private companion object {
        val EMAIL = Regex("""[^@\s]+@[^@\s]+""")
        val CODE_LIFETIME: Duration = Duration.ofMinutes(10)
        val TOKEN_LIFETIME: Duration = Duration.ofHours(1)
    }
}

/** A stand-in setting: system property `bradania.stub.<name>`, else `BRADANIA_STUB_<NAME>`. */
internal fun standInSetting(name: String): String? =
    System.getProperty("bradania.stub.$name")
        ?: System.getenv("BRADANIA_STUB_" + name.replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase())
