package com.bradania.latex.core

import java.net.URI
import java.util.Locale

/** Where a request goes and how to authenticate to it – one resolved endpoint.
 * baseUrl is the API root; key null means keyless (local servers).
 * displayName + host are labels, never secrets. */
data class OwnKeyEndpoint(
    val dialect: OwnKeyProvider.Dialect,
    val baseUrl: String,
    val model: String,
    val key: String?,
    val providerName: String,
) {
    /** `host` or `host:port` of [baseUrl], empty if it cannot be parsed. */
    val host: String get() = hostOf(baseUrl)

    val displayName: String get() = "$providerName · $model"

    /** Whether the host of [baseUrl] is on the local network; false if it cannot be parsed. */
    val onLocalNetwork: Boolean get() =
        OwnKeyProvider.isLocalNetwork(runCatching { URI(baseUrl).host }.getOrNull() ?: return false)

    // Leaves the key out so the endpoint is never printed with its secret.
    override fun toString(): String = "OwnKeyEndpoint($displayName at $host)"

    companion object {
        fun hostOf(url: String): String {
            // A malformed URL yields an empty host rather than throwing.
            val uri = runCatching { URI(url) }.getOrNull() ?: return ""
            // The root locale keeps lowercasing independent of the device language.
            val host = uri.host?.lowercase(Locale.ROOT) ?: return ""
            return if (uri.port >= 0) "$host:${uri.port}" else host
        }
    }
}
