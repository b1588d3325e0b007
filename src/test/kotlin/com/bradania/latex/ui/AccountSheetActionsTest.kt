/*
 * Runs the account sheet's sign-in and sign-out handlers against the account service that
 * DialogsFixture sets up, checking what each leaves in the sheet's state. A single test walks the
 * whole flow in order: a refused address, sending and resending a code, a wrong code, the right
 * code, then signing out.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.mutableStateOf
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.Plan
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The account sheet's actions against the account stand-in. */
class AccountSheetActionsTest {
    @TempDir lateinit var home: File

    /**
     * Lazy, because field initializers run before JUnit injects home; the fixture is made on first
     * use and closed after each test.
     */
    private val fixture by lazy { DialogsFixture(home) }

    @AfterEach
    fun stop() = fixture.close()

    @Test
    fun `sign-in by code through the account sheet, a wrong code keeps it open, then sign-out`() = runBlocking<Unit> {
        val model = fixture.model()
        val t = model.texts
        val sentTo = mutableStateOf<String?>(null)
        val code = mutableStateOf("123")
        val problem = mutableStateOf<String?>(null)
        val calls = mutableListOf<String>()

        // A refused address changes nothing on the sheet.
        val refused = assertFailsWith<BradaniaApiError> { sendSignInCode(model, "not-an-address", "en", sentTo, code) }
        showAccountProblem(refused, t, problem)
        assertEquals(t.invalidEmail, problem.value)
        assertNull(sentTo.value)
        assertEquals("123", code.value)

        sendSignInCode(model, "ana@example.org", "en", sentTo, code)
        assertEquals("ana@example.org", sentTo.value)
        // On success sentTo takes the address and the typed code is cleared.
        assertEquals("", code.value)
        val first = fixture.codeFor("ana@example.org")
        // A new code replaces the first one.
        requestSignInCode(model, "ana@example.org", "en")
        val second = fixture.codeFor("ana@example.org")

        // If the service issued the same code twice, a prefixed copy is used, so wrong never
        // equals a valid code.
        val wrong = if (first == second) "x$second" else first
        val error = assertFailsWith<BradaniaApiError> {
            confirmSignIn(model, "ana@example.org", wrong, { calls += "signedIn" }, { calls += "dismiss" })
        }
        showAccountProblem(error, t, problem)
        assertEquals(t.invalidCode, problem.value)
        assertEquals(emptyList(), calls)
        assertNull(model.account.session)

        // Spaces around the code are accepted, and on success signedIn runs before dismiss.
        confirmSignIn(model, "ana@example.org", " $second ", { calls += "signedIn" }, { calls += "dismiss" })
        assertEquals(listOf("signedIn", "dismiss"), calls)
        assertEquals("ana@example.org", model.account.session?.email)
        assertEquals(Plan.FREE, model.account.plan)

        signOutAccount(model.account)
        assertNull(model.account.session)
        // Sign-out also clears the stored session, so a model made afresh starts signed out.
        assertNull(fixture.platform.sessions.load())
        assertNull(fixture.model().account.session)
    }
}
