package com.bradania.latex.ui

import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.Plan
import com.bradania.latex.core.SignInRequired
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Plans dialog's actions against the unpaid account stand-in. */
class PlansDialogActionsTest {
    @TempDir lateinit var home: File

    private val fixture by lazy { DialogsFixture(home) }

    @AfterEach
    fun stop() = fixture.close()

    @Test
    fun `a buy or a trial from Plans leaves the plan free, and a refused family code is let go`() = runBlocking<Unit> {
        val model = fixture.model()
        val t = model.texts
        val billing = model.billing
        val family = model.family
        // Billing is loaded while signed out, and the load must not fail, so the refusals below
        // come from the buys themselves.
        loadBilling(billing)
        assertFalse(billing.loadFailed)
        // Signed out, buying asks for the sign-in.
        val signedOut = assertFailsWith<SignInRequired> { buyPro(billing) }
        assertEquals(t.signInToBuyNote, family.purchaseFailed(t, signedOut, play = false, codeSent = false))

        model.account.requestCode("bo@example.org", "en")
        model.account.signIn("bo@example.org", fixture.codeFor("bo@example.org"))
        checkBilling(billing)
        family.check()
        assertFalse(family.eligible)
        assertTrue(model.account.entitlement!!.trialAvailable)

        // Each buy is taken by reference as a suspend function of Billing, so one loop checks all
        // four against the same note.
        for (buy in listOf<suspend (Billing) -> Unit>(::buyPro, ::buyProFamily, ::buyPlusYearly, ::buyPlusMonthly)) {
            val refused = assertFailsWith<BradaniaApiError> { buy(billing) }
            assertEquals(t.checkoutUnavailable, family.purchaseFailed(t, refused, play = false, codeSent = false))
        }
        // The entitlement offers a trial, yet starting it is refused too, and billing must not be
        // left waiting.
        assertFailsWith<BradaniaApiError> { startProTrial(model.account, billing) }
        assertFalse(billing.waiting)
        // No refused buy or trial opened anything through the platform.
        assertEquals(emptyList(), fixture.platform.opened)

        recheckBilling(billing)
        syncAndRefresh(billing, model.account)
        assertEquals(Plan.FREE, model.account.plan)
        assertFalse(model.hasPro)

        // The stand-in knows no family code: it is refused and not kept for the next check.
        assertEquals(FamilyModel.CodeOutcome.INVALID, family.enterCode("abcd-efgh-jk"))
        assertNull(family.storedCode())
        assertFalse(family.eligible)
    }
}
