/*
 * Decodes Entitlement JSON with the shared json instance and checks plan(now) at a fixed instant,
 * with fixed instants before and after it. Between them the cases rank an active Plus above owned
 * Pro, owned Pro above a trial, and a trial above free, and they show which Pro owners get a
 * licence.
 */
package com.bradania.latex.core

import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class EntitlementTest {
    private val now = Instant.parse("2026-05-01T12:00:00Z")
    private val later = "2026-06-01T00:00:00Z"
    private val earlier = "2026-04-01T00:00:00Z"

    private fun of(text: String) = json.decodeFromString(Entitlement.serializer(), text)

    @Test
    fun `plan across plus, pro, trial and free with their expiry`() {
        // Unknown fields are ignored; with nothing set the plan is FREE and a trial can still be
        // started.
        val free = of("""{"userId":"u1","unknown":1}""")
        assertEquals(Plan.FREE, free.plan(now))
        assertTrue(free.trialAvailable)

        assertEquals(Plan.TRIAL, of("""{"trial":{"active":true,"expiresAt":"$later"}}""").plan(now))
        val expiredTrial = of("""{"trial":{"active":true,"expiresAt":"$earlier"}}""")
        assertEquals(Plan.FREE, expiredTrial.plan(now))
        // Once a trial has run, even an expired one, no new trial is offered.
        assertFalse(expiredTrial.trialAvailable)
        // An inactive trial gives FREE even though its end is still in the future.
        assertEquals(Plan.FREE, of("""{"trial":{"active":false,"expiresAt":"$later"}}""").plan(now))
        // An end that cannot be read counts as still running.
        assertEquals(Plan.TRIAL, of("""{"trial":{"active":true,"expiresAt":"soon"}}""").plan(now))

        // Owned Pro does not expire and outranks a trial.
        assertEquals(Plan.PRO, of("""{"pro":{"owned":true},"trial":{"active":true,"expiresAt":"$later"}}""").plan(now))

        // An active Plus outranks owned Pro until its until instant; once that is past (next case)
        // the plan falls back to PRO.
        assertEquals(Plan.PLUS, of("""{"pro":{"owned":true},"plus":{"active":true,"until":"$later"}}""").plan(now))
        assertEquals(Plan.PRO, of("""{"pro":{"owned":true},"plus":{"active":true,"until":"$earlier"}}""").plan(now))
        // Plus ends at its until instant.
        assertEquals(Plan.FREE, of("""{"plus":{"active":true,"until":"$now"}}""").plan(now))
        // plusUntil is read even while Plus is inactive.
        assertEquals(Instant.parse(later), of("""{"plus":{"active":false,"until":"$later"}}""").plusUntil)
    }

    @Test
    fun `only a bought Pro carries the owner licence`() {
        // Pro bought with source "paddle" keeps the licence "LIC-1".
        val bought = of("""{"pro":{"owned":true,"source":"paddle"},"license":"LIC-1"}""")
        assertTrue(bought.boughtPro)
        assertEquals("LIC-1", bought.ownerLicense)
        // Pro granted with source "family" still gives plan PRO, but it does not count as bought
        // and has no owner licence.
        val granted = of("""{"pro":{"owned":true,"source":"family"},"license":"LIC-1"}""")
        assertEquals(Plan.PRO, granted.plan(now))
        assertFalse(granted.boughtPro)
        assertNull(granted.ownerLicense)
        // A blank licence gives no owner licence.
        assertNull(of("""{"pro":{"owned":true,"source":"google"},"license":" "}""").ownerLicense)
    }
}
