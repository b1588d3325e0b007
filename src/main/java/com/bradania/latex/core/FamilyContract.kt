package com.bradania.latex.core

/**
 * The household constants the editions have to agree on.
 */
object FamilyContract {
    /** Where the webapp checks a household code; relative to the server origin. */
    const val CHECK_PATH = "/api/family/check"

    /** Where the webapp mints a household code. */
    const val CODE_PATH = "/api/family/code"

    /** Where the webapp opens hosted Checkout for a code's household. */
    const val UPGRADE_CHECKOUT_PATH = "/api/upgrade-checkout"

    /** The upgrade's product id on Google Play. */
    const val PLAY_UPGRADE = "com.bradania.latex.upgrade"

    /**
     * The backslash makes the dollar sign literal text rather than a string template.
     */
    const val PADDLE_PRICE = "\$9.99"

    /** Every purchase source an upgrade is granted across. */
    val BOUGHT_SOURCES: Set<String> = setOf("apple", "google", "paddle")

    val SILENT_REASONS: Set<String> = setOf("no_upgrade", "already_owned")

    const val NOT_ELIGIBLE = "upgrade_not_eligible"

    /** One day. */
    const val CODE_KEEP_MILLIS = 86_400_000L
}
