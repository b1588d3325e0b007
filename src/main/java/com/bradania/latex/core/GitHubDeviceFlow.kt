package com.bradania.latex.core

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Connects a GitHub account with the device-flow OAuth grant: the app displays a short code, the user enters
 * it in the browser, and this then polls GitHub for the resulting token. No client secret ships in the app.
 */
class GitHubDeviceFlow(
    private val clientID: String = CLIENT_ID,
    private val http: Http = UrlConnectionHttp(readTimeoutMs = 30_000)
) {

    /** The code the user needs in order to authorise this device. */
    data class Code(val deviceCode: String, val userCode: String, val verificationUri: String, val interval: Int, val expiresIn: Int)

    /** The fields this flow reads off GitHub's `user` endpoint. */
    data class User(
        val id: Long,
        val login: String,
        val name: String = "",
        val email: String = ""
    ) {
        /**
         * The author a commit signed with this identity comes out as: the profile <i>name</i> when there is one,
         * the *login* otherwise; and the profile email, or GitHub's no-reply fallback for a private one.
         */
        val author: GitSignature
            get() {
                val shownName = name.trim().ifEmpty { login }
                val shownEmail = email.trim().ifEmpty { "$id+$login@users.noreply.github.com" }
                return GitSignature(shownName, shownEmail)
            }
    }

    /** A connected account together with the token it signs in with. The token is the secret half. */
    class SignedIn(val account: GitAccount, val token: String) {
        /**
         * Keeps the token out of logs and string interpolation.
         */
        override fun toString(): String = "SignedIn(${account.name}, token: •••)"
    }

    sealed class Failure(message: String) : Exception(message) {
        class Denied : Failure("denied")
        class Expired : Failure("expired")

        /** An unrecognised or failed answer from GitHub, carrying its reason. */
        class Refused(val reason: String) : Failure(reason)
    }

    /** Ask GitHub for a device code to show the user. */
    suspend fun start(): Code {
        val json = post("https://github.com/login/device/code", mapOf("client_id" to clientID, "scope" to SCOPE))
        val deviceCode = json.string("device_code")
        val userCode = json.string("user_code")
        val url = json.string("verification_uri")
        // A missing field surfaces GitHub's `error` code when present, otherwise
        // "invalid_response".
        if (deviceCode == null || userCode == null || url == null) {
            throw Failure.Refused(json.string("error") ?: "invalid_response")
        }
        return Code(
            deviceCode,
            userCode,
            url,
            json.int("interval") ?: 5,
            json.int("expires_in") ?: 900
        )
    }

    /** Poll until the user authorises, and return the token. */
    suspend fun token(code: Code, wait: suspend (Int) -> Unit = { delay(it * 1000L) }): String {
        var interval = code.interval
        var waited = 0
        while (waited < code.expiresIn) {
            // The wait comes before each poll, so the first request goes out one interval after
            // the code is shown. `waited` counts only these planned waits, not request time.
            wait(interval)
            waited += interval
            val json = post(
                "https://github.com/login/oauth/access_token",
                mapOf(
                    "client_id" to clientID,
                    "device_code" to code.deviceCode,
                    "grant_type" to "urn:ietf:params:oauth:grant-type:device_code"
                )
            )
            json.string("access_token")?.let { return it }
            // `authorization_pending` keeps polling at the same pace. `slow_down` adopts GitHub's
            // new interval, or adds 5 seconds when none is given, and applies to every later wait.
            when (val error = json.string("error")) {
                "authorization_pending" -> Unit
                "slow_down" -> interval = json.int("interval") ?: (interval + 5)
                "expired_token" -> throw Failure.Expired()
                "access_denied" -> throw Failure.Denied()
                else -> throw Failure.Refused(error ?: "invalid_response")
            }
        }
        // Reached once the summed waits cover `expiresIn`. With the defaults of 5 and 900 seconds
        // that is at most 180 polls.
        throw Failure.Expired()
    }

    /** Fetch the signed-in account with [token]. */
    suspend fun user(token: String): User {
        val response = http.send(
            "GET",
            "https://api.github.com/user",
            mapOf(
                "Authorization" to "Bearer $token",
                "Accept" to "application/vnd.github+json",
                "User-Agent" to USER_AGENT
            ),
            null
        )
        // For example, a revoked token answering 401 becomes Refused("http_401").
        if (response.status !in 200..299) throw Failure.Refused("http_${response.status}")
        val json = jsonObjectOf(response.body)
        val login = json?.string("login")?.takeIf { it.isNotEmpty() }
        // The id must be a JSON number. A quoted id, a fraction or a missing field leaves it null
        // and the answer is refused.
        val id = json?.get("id")?.let { it as? JsonPrimitive }?.takeIf { !it.isString }?.longOrNull
        if (json == null || login == null || id == null) throw Failure.Refused("invalid_response")
        return User(id, login, json.string("name") ?: "", json.string("email") ?: "")
    }

    /**
     * Authorise and read back who just signed in, in one step. The account is reused from [existing] when the
     * same GitHub login is already there, so signing in again does not create a duplicate.
     *
     * The profile read is best effort: a failing `/user` does not throw away a freshly issued token, and the
     * account is then created without a user. The email endpoint is never called.
     */
    suspend fun signIn(
        code: Code,
        existing: List<GitAccount> = emptyList(),
        wait: suspend (Int) -> Unit = { delay(it * 1000L) }
    ): SignedIn {
        val token = token(code, wait)
        val user = try {
            user(token)
        } catch (cancelled: CancellationException) {
            // Keep structured cancellation working.
            throw cancelled
        } catch (e: Exception) {
            // Any other failure of the profile read yields no user, so the token is kept and the
            // account gets defaults only.
            null
        }
        return SignedIn(account(user, existing), token)
    }

    private suspend fun post(url: String, form: Map<String, String>): JsonObject {
        // Sorting the keys makes the form body the same for the same fields regardless of map
        // order.
        val body = form.toSortedMap()
            .map { (key, value) -> "$key=${URLEncoder.encode(value, Charsets.UTF_8)}" }
            .joinToString("&")
            .toByteArray()
        val response = http.send(
            "POST",
            url,
            mapOf("Accept" to "application/json", "Content-Type" to "application/x-www-form-urlencoded"),
            body
        )
        // The status is only consulted when the body is not a JSON object. A JSON error answer
        // with a non-2xx status is still returned so its `error` field can be read.
        return jsonObjectOf(response.body) ?: throw Failure.Refused("http_${response.status}")
    }

    companion object {
        /** The public client identifier of the "Bradania for LaTeX" OAuth App. Not a secret. */
        const val CLIENT_ID = "YOUR_GITHUB_CLIENT_ID"

        /** The OAuth scope requested at sign-in. */
        const val SCOPE = "repo"

        /**
         * GitHub's REST API rejects requests that carry no User-Agent header.
         */
        const val USER_AGENT = "Bradania-for-LaTeX"

        /** Whether this build can offer the browser sign-in at all. */
        val isAvailable: Boolean get() = CLIENT_ID.isNotEmpty()

        /**
         * The account a connection resolves to.
         *
         * [existing] is searched for a saved GitHub account carrying the same login and reused when there is one,
         * keeping its identifier. With no [user], the account is created with GitHub's defaults only.
         */
        fun account(user: User?, existing: List<GitAccount> = emptyList()): GitAccount {
            user ?: return GitAccount.create(GitHost.GITHUB)

            val name = "@${user.login}"
            val author = user.author
            // An existing account is reused only when host, default server and the "@login" name
            // all match. Otherwise a fresh random identifier is drawn.
            val id = existing.find { it.gitHost == GitHost.GITHUB && it.server == GitHost.GITHUB.server && it.name == name }?.id
                ?: ProjectConfig.randomName()
            return GitAccount.create(
                GitHost.GITHUB,
                name = name,
                authorName = author.name,
                authorEmail = author.email,
                id = id
            )
        }
    }
}
