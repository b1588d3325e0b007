package com.bradania.latex.core

/** How an Android purchase is made. */
object AndroidPurchase {
    /** `InstallSourceInfo.installingPackageName` for a build installed from Google Play. */
    const val PLAY_STORE = "com.android.vending"

    /** A sideloaded build must never take money through Play. */
    fun sellsThroughPlay(sideload: Boolean, installedByPlay: Boolean): Boolean =
        !sideload && installedByPlay

    /** Where tapping buy takes the user. */
    enum class Route { WEB, PLAY, PLAY_RELOAD }

    /**
     * The install source decides first; PLAY_RELOAD covers a Play install where Play is missing or
     * does not list the product.
     */
    fun route(
        sideload: Boolean,
        installedByPlay: Boolean,
        playPresent: Boolean,
        productListed: Boolean,
    ): Route = when {
        // A sideloaded build, or one Play did not install, always goes to the web, whatever Play
        // reports.
        !sellsThroughPlay(sideload, installedByPlay) -> Route.WEB
        // Play is present and lists the product.
        playPresent && productListed -> Route.PLAY
        else -> Route.PLAY_RELOAD
    }

    /** Whether the build was installed through Google Play. */
    fun installedByPlay(installer: String?): Boolean =
        installer == PLAY_STORE
}
