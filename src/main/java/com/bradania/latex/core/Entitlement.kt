package com.bradania.latex.core

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Billing entitlement of a user. Each sub-object is optional: "Pro" / "Trial" / "Plus" are null when
 * absent, and `trial == null` means a trial was never used (eligible).
 */
@Serializable
data class Entitlement(
    val userId: String? = null, val serverTime: String? = null,
    val pro: Pro? = null, val trial: Trial? = null, val plus: Plus? = null,
    /**
     * Owner-only per-family Pro "seat license". Null when the field is absent.
     */
    val license: String? = null,
) {
    /** Active Plus wins, then owned Pro, then an unexpired active trial; otherwise [Plan.FREE]. */
    fun plan(now: Instant = Instant.now()): Plan = when {
        // When instantOf yields null, the comparison becomes null, which is != false, so an active
        // Plus without a readable end counts as unexpired. An end equal to now counts as expired
        // because isAfter is strict.
        plus?.active == true && instantOf(plus.until)?.isAfter(now) != false -> Plan.PLUS
        // Owned Pro has no expiry check, so it outranks any trial.
        pro?.owned == true -> Plan.PRO
        // Same null rule as Plus: an active trial whose end can't be read counts as running. It is
        // checked only after Plus and owned Pro.
        trial?.active == true && instantOf(trial.expiresAt)?.isAfter(now) != false -> Plan.TRIAL
        else -> Plan.FREE
    }

    /**
     * True for an owned Pro whose source is one of [FamilyContract.BOUGHT_SOURCES], i.e. a bought Pro
     * rather than any other kind of grant.
     */
    val boughtPro: Boolean get() = pro?.owned == true && pro.source in FamilyContract.BOUGHT_SOURCES

    /** The owner's per-family Pro "seat license". Null for a non-owner, or a blank field. */
    val ownerLicense: String? get() = license?.takeIf { boughtPro && it.isNotBlank() }

    /** A trial may start iff the caller has never had one (absent ⇒ eligible). */
    val trialAvailable: Boolean get() = trial == null

    /**
     * Null when no trial exists, or when expiresAt can't be turned into an Instant.
     */
    val trialEnds: Instant? get() = instantOf(trial?.expiresAt)

    /** The end of the current Plus window (`plus.until`), or null if absent. */
    val plusUntil: Instant? get() = instantOf(plus?.until)

    @Serializable data class Pro(
        val owned: Boolean = false, val source: String? = null, val purchasedAt: String? = null, val environment: String? = null,
    )

    @Serializable data class Trial(
        val startedAt: String? = null, val expiresAt: String? = null, val active: Boolean = false, val source: String? = null,
    )

    /** Plus grant; while active and not past [until] it yields [Plan.PLUS] from [plan]. */
    @Serializable data class Plus(
        val active: Boolean = false, val source: String? = null, val product: String? = null,
        val until: String? = null, val environment: String? = null,
    )
}
