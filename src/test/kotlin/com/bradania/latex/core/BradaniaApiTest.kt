/*
 * Runs BradaniaApi against ApiTestServer. The first test walks a whole session: ask for a code,
 * sign in, save the session with FileSessionStore, then see that a 401 with session_invalid ends
 * the session while other refusals keep it. The second test checks how refusals and malformed
 * success answers become BradaniaApiError values: code, status, Retry-After, and the codes
 * invalid_response and http_NNN.
 */
package com.bradania.latex.core

import com.bradania.family.FamilyEdition
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BradaniaApiTest {
    @TempDir lateinit var dir: File

    /**
     * Sent as the client header in the form "latex-linux/2.0 (42)".
     */
    private val client = ClientInfo("linux", "2.0", "42")

    @Test
    fun `sign-in by code keeps a session and a 401 session_invalid ends it`() = runBlocking<Unit> {
        ApiTestServer().use { server ->
            server.on("POST", "/api/account/code") { ApiTestServer.Answer(204) }
            server.on("POST", "/api/account/session") { ApiTestServer.Answer(200, """{"token":"rct_abc","userId":"u1"}""") }
            // Only the token "rct_abc" gets the 401 that ends the session; any other token gets a
            // plain 403.
            server.on("GET", "/api/entitlement") { r ->
                if (r.headers["authorization"] == "Bearer rct_abc") {
                    ApiTestServer.Answer(401, """{"error":{"code":"session_invalid","reason":"revoked"}}""")
                } else ApiTestServer.Answer(403, """{"error":"forbidden"}""")
            }
            // Signing out meets a 401 here, and the test only passes if signOut does not throw.
            server.on("DELETE", "/api/account/session") { ApiTestServer.Answer(401, """{"error":"session_invalid"}""") }
            val api = BradaniaApi(client, base = server.url)
            val store = FileSessionStore(dir.resolve("config/session.json"))

            api.requestCode("ada@example.org", "en")
            // The surrounding spaces are trimmed from the email, as the saved session shows.
            val session = api.signIn(" ada@example.org ", "123456")
            store.save(session)
            // A fresh store on the same path reads the session back, so it was written to disk and
            // its config folder was created.
            assertEquals(BradaniaSession("rct_abc", "u1", "ada@example.org"), FileSessionStore(dir.resolve("config/session.json")).load())
            // Where posixPermissions() holds, the session file must be readable and writable by
            // its owner only.
            if (posixPermissions()) {
                assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("config/session.json").toPath())))
            }
            // requests[0] is the code request, and its body is compared as re-serialized JSON, so
            // field order counts.
            val code = json.parseToJsonElement(server.requests[0].body.decodeToString()).jsonObject
            assertEquals("""{"email":"ada@example.org","locale":"en"}""", code.toString())
            // The sign-in call (requests[1]) carries the client header but no backend header; the
            // signed-in entitlement call below sends the LATEX family id.
            assertNull(server.requests[1].headers["x-bradania-backend"])
            assertEquals("latex-linux/2.0 (42)", server.requests[1].headers["x-bradania-client"])

            val ended = assertFailsWith<BradaniaApiError> { api.entitlement(session) }
            assertEquals(FamilyEdition.LATEX.id, server.requests.last().headers["x-bradania-backend"])
            assertTrue(ended.sessionEnded)
            assertEquals("revoked", ended.reason)
            // Saving null clears the stored session, so load() returns null afterwards.
            store.save(null)
            assertNull(store.load())

            // Any other refusal keeps the session.
            val other = assertFailsWith<BradaniaApiError> { api.entitlement(session.copy(token = "rct_other")) }
            assertEquals("forbidden", other.code)
            assertFalse(other.sessionEnded)

            // Signing out of a session the server already ended counts as done.
            api.signOut(session)
        }
    }

    @Test
    fun `refusals carry their code and retry time, and only whole answers are taken`() = runBlocking<Unit> {
        ApiTestServer().use { server ->
            val api = BradaniaApi(client, base = server.url)
            val session = BradaniaSession("rct_abc", "u1", "ada@example.org")

            server.on("POST", "/api/account/session") { ApiTestServer.Answer(200, """{"token":"abc","userId":"u1"}""") }
            // A 200 sign-in answer with the token "abc" is turned down as invalid_response with
            // status 200, and the message must match one built directly.
            assertEquals(BradaniaApiError(200, "invalid_response").message, assertFailsWith<BradaniaApiError> { api.signIn("a@b.c", "1") }.message)

            server.on("POST", "/api/entitlement/checkout") { r ->
                val product = json.parseToJsonElement(r.body.decodeToString()).jsonObject["product"].toString()
                // The product field is read as raw JSON, quotes included. The Retry-After value "
                // 12 " has spaces around it and must still be read as 12.
                if (product == "\"plus_yearly\"") ApiTestServer.Answer(429, """{"error":"rate_limited"}""", mapOf("Retry-After" to " 12 "))
                else ApiTestServer.Answer(200, """{"checkoutUrl":"https://pay.example/c/1","transactionId":"t1"}""")
            }
            val checkout = api.checkout(session, CheckoutProduct.PRO)
            assertEquals("https://pay.example/c/1", checkout.url)
            assertEquals("t1", checkout.transactionId)
            val limited = assertFailsWith<BradaniaApiError> { api.checkout(session, CheckoutProduct.PLUS_YEARLY) }
            assertEquals(listOf(429, 12), listOf(limited.status, limited.retryAfter))
            assertEquals("rate_limited", limited.code)

            // A manage link over plain http is turned down as invalid_response even though the
            // status is 200.
            server.on("POST", "/api/latex/manage") { ApiTestServer.Answer(200, """{"url":"http://pay.example/manage"}""") }
            assertEquals("invalid_response", assertFailsWith<BradaniaApiError> { api.manage(session) }.code)

            // A 500 with an empty body has no error code, so the code is made from the status:
            // http_500.
            server.on("DELETE", "/api/account") { ApiTestServer.Answer(500, "") }
            assertEquals("http_500", assertFailsWith<BradaniaApiError> { api.deleteAccount(session) }.code)
        }
    }
}
