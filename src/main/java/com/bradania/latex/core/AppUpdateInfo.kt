package com.bradania.latex.core

import java.math.BigInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What `/api/app-update` says about one platform: the newest release and the oldest one still
 * allowed to run, by version and by build, and where to get it. The body holds one object per
 * platform key, `latex-<os>` (see [AppUpdate.platform]).
 */
data class AppUpdateInfo(
    val latestVersion: String? = null,
    val minimumVersion: String? = null,
    val latestBuild: Int? = null,
    val minimumBuild: Int? = null,
    val url: String? = null,
    /** The server's word on the update, by language id (`message`). */
    val messages: Map<String, String> = emptyMap(),
) {
    /** The server's message in [language], or null when it gave none in it. */
    fun messageFor(language: String): String? = messages[language]

    companion object {
        /**
         * The entry for [platform] in an `/api/app-update` [body], or null when the body is not a
         * JSON object or has no object under that key. A version that is not a dotted number
         * reads as absent, so [AppUpdatePolicy] never compares against it.
         */
        fun of(body: String, platform: String): AppUpdateInfo? {
            val entry = jsonObjectOf(body)?.get(platform) as? JsonObject ?: return null
            return AppUpdateInfo(
                latestVersion = entry.string("latestVersion")?.takeIf(::isVersion),
                minimumVersion = entry.string("minimumVersion")?.takeIf(::isVersion),
                latestBuild = entry.int("latestBuild"),
                minimumBuild = entry.int("minimumBuild"),
                url = entry.string("url"),
                messages = (entry["message"] as? JsonObject).orEmpty()
                    .mapNotNull { (id, text) -> (text as? JsonPrimitive)?.takeIf { it.isString }?.let { id to it.content } }
                    .toMap(),
            )
        }

        /** Dotted decimal numbers such as `2`, `2.1` or `2.1.10`. */
        fun isVersion(text: String): Boolean = VERSION.matches(text)

        /**
         * Orders two versions part by part as numbers, so `2.10` is above `2.9`; a missing part
         * counts as 0, so `2.1` equals `2.1.0`.
         */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.')
            val y = b.split('.')
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = part(x, i).compareTo(part(y, i))
                if (c != 0) return c
            }
            return 0
        }

        private fun part(parts: List<String>, i: Int): BigInteger =
            parts.getOrNull(i)?.toBigIntegerOrNull() ?: BigInteger.ZERO

        private val VERSION = Regex("""\d+(\.\d+)*""")
    }
}
