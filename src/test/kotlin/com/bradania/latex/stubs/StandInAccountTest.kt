/*
 * Checks the core account client, token service and update check against an AccountApi server on
 * loopback. Each test calls start, which launches AccountApi with optional settings and keeps it
 * so stop can shut it down after the test. The compile server starts lazily when start first needs
 * its URL. Sign-in always requests a code and then uses the code the server recorded, read back
 * with codeFor.
 */
package com.bradania.latex.stubs

import com.bradania.latex.core.AppUpdate
import com.bradania.latex.core.AppUpdateInfo
import com.bradania.latex.core.AppUpdatePolicy
import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.BradaniaTokenService
import com.bradania.latex.core.CheckoutProduct
import com.bradania.latex.core.ClientInfo
import com.bradania.latex.core.Plan
import com.bradania.latex.core.UrlConnectionHttp
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Core's BradaniaApi, BradaniaTokenService and AppUpdate against the account API stand-in. */
class StandInAccountTest {
    @TempDir lateinit var dir: File

    private val client = ClientInfo("linux", "1.0", "1")
    private val signer = CompileTokens()
    private val compile by lazy { CompileService(dir, signer).start() }
    private var account: AccountApi? = null

    private fun start(settings: Map<String, String> = emptyMap()): AccountApi =
        AccountApi(listOf(compile.url), signer, settings::get).start().also { account = it }

    @AfterEach
    fun stop() {
        account?.stop()
        compile.stop()
    }

    @Test
    fun `the entitlement stays free after a checkout`() = runBlocking<Unit> {
        val stub = start()
        val api = BradaniaApi(client, base = stub.url)
        api.requestCode("bo@example.org", "en")
        val session = api.signIn("bo@example.org", stub.codeFor("bo@example.org")!!)

        // Checkout for PRO is refused with store_unavailable, and the trial claim fails too. So
        // the entitlement below is still FREE.
        val refused = assertFailsWith<BradaniaApiError> { api.checkout(session, CheckoutProduct.PRO) }
        assertEquals("store_unavailable", refused.code)
        assertFailsWith<BradaniaApiError> { api.claimTrial(session, "desktop") }

        val entitlement = api.entitlement(session)
        assertEquals(session.userId, entitlement.userId)
        assertEquals(Plan.FREE, entitlement.plan())
    }

    @Test
    fun `a wrong code is refused, and a signed-out session gets no entitlement or compile token`() = runBlocking<Unit> {
        val stub = start()
        val api = BradaniaApi(client, base = stub.url)
        api.requestCode("cy@example.org", "en")
        val code = stub.codeFor("cy@example.org")!!
        // Picks a code that differs from the real one: 000001 if the real code is 000000,
        // otherwise 000000.
        val wrong = if (code == "000000") "000001" else "000000"
        assertEquals("code_invalid", assertFailsWith<BradaniaApiError> { api.signIn("cy@example.org", wrong) }.code)
        val session = api.signIn("cy@example.org", code)

        api.signOut(session)
        api.signOut(session) // an ended session counts as signed out
        // After sign-out the entitlement call fails with an error marked as an ended session.
        assertTrue(assertFailsWith<BradaniaApiError> { api.entitlement(session) }.sessionEnded)
        // The token service sends the ended session's token with empty proofs, so the server
        // answers 401 with session_invalid.
        val tokens = BradaniaTokenService("${stub.url}/api/latex/token") {
            BradaniaTokenService.Proofs(JsonObject(emptyMap()), session.token)
        }
        val refused = assertFailsWith<BradaniaTokenService.TokenError.Refused> { tokens.token(false) }
        assertEquals(BradaniaTokenService.TokenError.Refused(401, "session_invalid"), refused)
    }

    @Test
    fun `the update answer offers or requires the stand-in's versions`() = runBlocking<Unit> {
        // With latest 2.0 and minimum 1.5: 1.8 meets the minimum but is below latest, so an update
        // is recommended. 1.2 is below the minimum, so one is required. 2.0 is current, so there
        // is none.
        val stub = start(mapOf("latestVersion" to "2.0", "minimumVersion" to "1.5"))
        val body = assertNotNull(AppUpdate.source(UrlConnectionHttp(), AppUpdate.endpoint(stub.url), client)())
        val info = assertNotNull(AppUpdateInfo.of(body, AppUpdate.platform("linux")))

        assertEquals(AppUpdatePolicy.Kind.RECOMMENDED, AppUpdatePolicy.decide("1.8", null, info).kind)
        assertEquals(AppUpdatePolicy.Kind.REQUIRED, AppUpdatePolicy.decide("1.2", null, info).kind)
        assertEquals(AppUpdatePolicy.Kind.NONE, AppUpdatePolicy.decide("2.0", null, info).kind)
    }
}
