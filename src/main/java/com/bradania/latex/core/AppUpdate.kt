package com.bradania.latex.core

import java.io.IOException
import java.net.URI

/**
 * App-update resolution: builds the `/api/app-update` endpoint, maps an OS id to its download page
 * or Play Store listing, only lets the server choose a target on the app's own site or Play, and
 * sends Android sideload builds to the direct download instead of Play. [source] is the fetch seam.
 */
object AppUpdate {
    private const val DOWNLOAD = "https://latexapp.example/download/"

    const val ANDROID_DOWNLOAD = DOWNLOAD + "android/latex"
    const val WINDOWS_DOWNLOAD = DOWNLOAD + "windows/latex"
    const val MAC_DOWNLOAD = DOWNLOAD + "mac/latex"
    /** Explicit Intel macOS download. */
    const val MAC_INTEL_DOWNLOAD = DOWNLOAD + "mac/latex/intel"
    const val LINUX_DOWNLOAD = DOWNLOAD + "linux/latex"

    fun platform(os: String): String = "latex-$os"

    fun endpoint(apiBase: String): String = apiBase.trimEnd('/') + "/api/app-update"

    /** Per-platform download to fall back to when the endpoint omits `url`. */
    fun storeUrl(os: String): String = when (os) {
        "android" -> "https://play.google.com/store/apps/details?id=com.example.latex"
        "windows" -> WINDOWS_DOWNLOAD
        "macos" -> MAC_DOWNLOAD
        "linux" -> LINUX_DOWNLOAD
        else -> "https://latexapp.example/"
    }

    fun target(url: String?, os: String, sideload: Boolean, intelMac: Boolean = false): String {
        val picked = url?.takeIf { opens(it, os, sideload) } ?: storeUrl(os)
        // Intel Macs get the explicit Intel download when the default macOS download was chosen.
        if (intelMac && isMacDownload(picked)) return MAC_INTEL_DOWNLOAD
        // For sideload builds, a Play choice becomes the direct download. This includes the
        // Android fallback used when url is null or rejected.
        return if (sideload && isPlay(picked)) ANDROID_DOWNLOAD else picked
    }

    /**
     * A trailing slash is ignored, so ".../mac/latex/" matches while ".../mac/latex/intel" does
     * not and is kept as is.
     */
    private fun isMacDownload(url: String): Boolean =
        isHttpsOn(url, "latexapp.example") && parse(url)?.path?.trimEnd('/') == "/download/mac/latex"

    fun opens(url: String, os: String, sideload: Boolean): Boolean = when (os) {
        "android" -> isPlay(url) || (sideload && isHttpsOn(url, "latexapp.example"))
        else -> isHttpsOn(url, "latexapp.example")
    }

    private fun isPlay(url: String): Boolean {
        val p = parse(url) ?: return false
        return p.scheme.equals("market", true) || isHttpsOn(url, "play.google.com")
    }

    private fun isHttpsOn(url: String, host: String): Boolean {
        val p = parse(url) ?: return false
        // An explicit port fails even when it is 443, and any user info fails, so only a bare
        // https URL on that exact host matches.
        return p.scheme.equals("https", true) && p.rawUserInfo == null &&
            p.port == -1 && p.host.equals(host, true)
    }

    /** Single parse for every scheme/host check; rejects URLs containing whitespace or failing to parse. */
    private fun parse(url: String): URI? = runCatching {
        // This return exits parse itself, so whitespace anywhere yields null.
        if (url.any { it.isWhitespace() }) return null
        URI(url)
    }.getOrNull()

    fun source(http: Http, endpoint: String, client: ClientInfo): suspend () -> String? = {
        try {
            val r = http.send(
                "GET", endpoint,
                mapOf("Accept" to "application/json", "X-Bradania-Client" to client.header), null,
            )
            // Any status but 200 yields null. Only IOException is caught; other exceptions
            // propagate.
            if (r.status == 200) r.body.decodeToString() else null
        } catch (_: IOException) {
            null
        }
    }
}
