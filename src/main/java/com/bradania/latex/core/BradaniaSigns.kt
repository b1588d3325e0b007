package com.bradania.latex.core

/**
 * Which Bradania apps are installed on this device, for the shortcuts card.
 *
 * The editions come straight from [OTHER_EDITIONS] so this list can never drift from it.
 *
 * [installed] is injected (not `PackageManager`-bound) so the matching is unit-testable without
 * instrumentation.
 */
object BradaniaSigns {
    /** The Android package of every other edition. */
    val ANDROID_PACKAGES: List<String> =
        OTHER_EDITIONS.map { it.androidPackage }

    /**
     * The installed Bradania packages, in [ANDROID_PACKAGES] order. The caller passes the host's
     * `PackageManager` query; a `false` `installed` (or one that throws) just leaves that app out,
     * so the result holds whatever is present and is empty when none are.
     */
    fun androidApps(installed: (String) -> Boolean): List<String> =
        ANDROID_PACKAGES.filter { runCatching { installed(it) }.getOrDefault(false) }
}
