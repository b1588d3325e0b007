package com.bradania.latex.core

/**
 * Client identity: platform name, version and build.
 */
data class ClientInfo(
    val os: String,
    val version: String,
    val build: String,
) {
    /** Format as `latex-<os>/<version> (<build>)`. */
    val header: String
        get() = "latex-$os/$version ($build)"

    companion object {
        /**
         * Desktop OS detection. Returns `"linux"`, `"macos"`, or `"windows"`
         * based on [osName].
         */
        fun desktopOs(osName: String): String {
            val lower = osName.lowercase()
            // The mac check must come first because "darwin" contains "win". Any unmatched name,
            // even an empty one, yields "linux".
            return when {
                "mac" in lower || "darwin" in lower -> "macos"
                "win" in lower -> "windows"
                else -> "linux"
            }
        }
    }
}
