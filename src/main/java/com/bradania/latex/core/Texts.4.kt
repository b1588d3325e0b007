package com.bradania.latex.core

import kotlin.properties.ReadOnlyProperty

/** Every screen string, in one place. */
class Texts {
    // Interpolated phrase: called with the value to insert.
    val paidThrough: (String) -> String by text()

    // ---- paywall ----
    /** The plan rows. */
    val rowEachCompile by text
    /**
     * Each property name here is its own lookup key, so these rows must match their translation
     * entries exactly by name.
     */
    val rowProjects by text
    val rowDaily by text
    val rowPriority by text

    /** Plan pages. */
    val planBradania by text
    val planBradaniaNote by text
    val planGit by text
    val planFormulas by text
    val planFormulasPictures by text
    val planCoedit by text
    val oneProject by text
    val seconds10 by text
    val seconds60 by text
    val seconds240 by text
    val times300 by text
    val times3000 by text
    val times6000 by text
    val proTitle by text
    val proBody by text
    val owned by text
    val tryFree by text
    val tryFreeDetail by text
    val buyPro by text
    val plusTitle by text
    val plusBody by text
    val yearly by text
    val monthly by text
    val perYear by text
    val perMonth by text

    /** Interpolated with the monthly price. */
    val aboutPerMonth: (String) -> String by text()
    val manageSubscription by text
    val plusTermsPlay by text
    val plusTermsPaddle by text
    val paddlePriceNote by text
    val signInToBuy by text
    val signInToBuyNote by text
    val waitingBrowser by text
    val checkPurchase by text
    val pendingPayment by text
    val purchaseFailed by text
    val storeUnavailable by text
    val tryAgain by text
    val checkoutUnavailable by text
    val receiptElsewhere by text
    val restorePurchases by text
    val privacy by text
    /**
     * The link goes through the same name lookup as the labels around it, so it is returned as a
     * translated string.
     */
    val privacyUrl by text
    val refundPolicy by text
    /**
     * Like privacyUrl, this link is resolved by its property name and can differ from one
     * translation to another.
     */
    val refundUrl by text

    // ---- family code ----
    val familyPriceTitle by text
    val familyPriceDetail by text
    val familyCodeLine by text
    val familyCodeTitle by text
    val familyCodeBody by text
    val familyCodeField by text
    val familyCodeCheck by text
    val familyCodeAccepted by text
    val familyCodeInvalid by text
    val familyCodeExpired by text
    val familyCodeUsed by text
    val familyCodeSameEdition by text
    val familyRefused by text
    val familyPlayRefused by text
    val bradaniaApps by text
    val familyCodeIssueRow by text
    val familyCodeIssueFooter by text

    /** Interpolated with the formatted date the code expires. */
    val familyCodeExpires: (String) -> String by text()
    val familyCodeUnavailable by text
    val familyCodeLater by text
    val copy by text
    val copied by text

    // ---- intro tour ----
    val introSkip by text
    val introNext by text
    val introWelcomeTitle by text
    val introAbout by text
    val introFiles by text
    val introServer by text
    val introBringTitle by text
    val introBringZip by text
    val introBringFolder by text
    val introBringSample by text
    val introFreeTitle by text
    val introFree by text
    val introSignIn by text
    val introPaid by text
    val seePlans by text
    val trySample by text
    val introReplay by text

    // ---- hints ----
    val hintCompile by text
    val hintPdfTap by text
    val hintPdfClick by text
    val hintErrors by text
    val gotIt by text

    val bradaniaCardBody by text
    val paneOutline by text
    val paneSearch by text

    /** Per-instance delegate for an interpolated phrase. */
    private fun text(): ReadOnlyProperty<Texts, (String) -> String> = text(this)

    /**
     * This single delegate serves every property and every Texts instance and keeps no state. Each
     * read calls translated again with the Kotlin property name, so nothing is cached here, and
     * renaming a property changes the key it is looked up by.
     */
    private companion object {
        /** Shared delegate for the plain strings, looked up by property name. */
        private val text: ReadOnlyProperty<Texts, String> =
            ReadOnlyProperty { _, property -> translated(property.name) }
    }
}
