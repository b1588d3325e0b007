/*
 * Checks GitHubDeviceFlow against a scripted Http that replays fixed answers in order and records
 * each request line. The main path runs start, then token polls through authorization_pending and
 * slow_down, then a profile read that picks the account and signature. The second test covers
 * denial, expiry by error or by an exhausted lifetime, a non-JSON gateway error, and a profile
 * read that fails after a token was issued.
 */
package com.bradania.latex.core.git

import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitHubDeviceFlow
import com.bradania.latex.core.Http
import com.bradania.latex.core.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class GitHubDeviceFlowTest {

    /** Answers each request with the next of [answers] and keeps what was asked. */
    private class ScriptedHttp(vararg answers: Pair<Int, String>) : Http {
        /**
         * Consumed front first; a request beyond the scripted answers makes removeFirst throw and
         * fails the test.
         */
        private val left = ArrayDeque(answers.toList())
        val asked = mutableListOf<String>()

        override suspend fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse {
            // Recorded as method, url and body text, trimmed so a request with no body ends at its
            // url.
            asked += "$method $url ${body?.decodeToString().orEmpty()}".trim()
            val (status, text) = left.removeFirst()
            return HttpResponse(status, emptyMap(), text.toByteArray())
        }
    }

    /**
     * Matches the first scripted answer field for field, so start's result can be compared with
     * it.
     */
    private val code = GitHubDeviceFlow.Code("dc-1", "WDJB-MJHT", "https://github.com/login/device", 5, 900)

    @Test
    fun `the flow polls through pending and slow_down to a token and an account`() = runBlocking {
        val http = ScriptedHttp(
            200 to """{"device_code":"dc-1","user_code":"WDJB-MJHT","verification_uri":"https://github.com/login/device","interval":5,"expires_in":900}""",
            200 to """{"error":"authorization_pending"}""",
            200 to """{"error":"slow_down","interval":10}""",
            200 to """{"error":"authorization_pending"}""",
            200 to """{"access_token":"gho_token","token_type":"bearer","scope":"repo"}""",
            200 to """{"id":42,"login":"ada","name":"","email":null}""",
        )
        val flow = GitHubDeviceFlow("client-1", http)
        assertEquals(code, flow.start())
        val saved = GitAccount.create(GitHost.GITHUB, name = "@ada")
        val waits = mutableListOf<Int>()
        // The wait callback records each requested wait in seconds instead of sleeping.
        val signedIn = flow.signIn(code, existing = listOf(saved)) { waits += it }

        assertEquals("gho_token", signedIn.token)
        // slow_down's interval holds for every later wait
        assertEquals(listOf(5, 5, 10, 10), waits)
        // asked[1] is the first token poll, a form-encoded POST with the grant type
        // percent-escaped.
        assertEquals(
            "POST https://github.com/login/oauth/access_token " +
                "client_id=client-1&device_code=dc-1&grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Adevice_code",
            http.asked[1],
        )
        assertEquals("GET https://api.github.com/user", http.asked.last())
        // the saved account of the same login is reused, signing as the login with GitHub's no-reply address
        assertEquals(saved.id, signedIn.account.id)
        assertEquals("ada", signedIn.account.signature.name)
        assertEquals("42+ada@users.noreply.github.com", signedIn.account.signature.email)
    }

    @Test
    fun `refusals, expiry and a failing profile read`() = runBlocking {
        val noWait: suspend (Int) -> Unit = {}
        assertFailsWith<GitHubDeviceFlow.Failure.Denied> {
            // access_denied arrives with status 200 yet must end the flow as Denied.
            GitHubDeviceFlow(http = ScriptedHttp(200 to """{"error":"access_denied"}""")).token(code, noWait)
        }
        assertFailsWith<GitHubDeviceFlow.Failure.Expired> {
            // expired_token is read from a 400 body too, not only from 200.
            GitHubDeviceFlow(http = ScriptedHttp(400 to """{"error":"expired_token"}""")).token(code, noWait)
        }
        val refused = assertFailsWith<GitHubDeviceFlow.Failure.Refused> {
            GitHubDeviceFlow(http = ScriptedHttp(502 to "<html>Bad gateway</html>")).token(code, noWait)
        }
        // A non-JSON body gives Refused with "http_" followed by the status.
        assertEquals("http_502", refused.reason)
        // the waits run out the code's lifetime: two polls for 10 seconds at 5
        val pending = ScriptedHttp(*Array(3) { 200 to """{"error":"authorization_pending"}""" })
        assertFailsWith<GitHubDeviceFlow.Failure.Expired> {
            GitHubDeviceFlow(http = pending).token(code.copy(expiresIn = 10), noWait)
        }
        // The third scripted answer stays unused: after two 5-second waits the total reaches the
        // 10-second lifetime and Expired is thrown before another poll.
        assertEquals(2, pending.asked.size)
        // a profile that can't be read keeps the token, on a fresh account
        val signedIn = GitHubDeviceFlow(http = ScriptedHttp(200 to """{"access_token":"gho_t"}""", 401 to "{}"))
            .signIn(code, wait = noWait)
        assertEquals("gho_t", signedIn.token)
        // With a 401 on the profile the token is kept and the fresh account takes the default name
        // "GitHub".
        assertEquals("GitHub", signedIn.account.name)
    }
}
