package com.bradania.latex.core

import java.net.URI

/** The wire and pairing contract for the computer door. Values that must not drift live here. */
object ComputerProtocol {
    // ── mDNS ──
    const val SERVICE_TYPE = "_bradania-latex._tcp"

    // ── Versioned HTTP surface under one root. ──
    const val API_ROOT = "/latex/v1"

    // ── Versioned service names and their revisions ──
    const val FIX = "latex-fix"
    const val MATH = "latex-math"
    val SERVICES = listOf(FIX to 1, MATH to 1)

    /** "Bradania for LaTeX on <COMPUTER NAME>". */
    const val SERVICE_PREFIX = "Bradania for LaTeX on "

    /** Service names are cut to 63 UTF-8 bytes at a whole-character boundary. */
    private const val NAME_BYTES = 63

    fun serviceKey(name: String, version: Int): String = "$name.v$version"

    fun serviceName(computer: String): String =
        buildString {
            var bytes = 0
            // A blank name becomes "this PC". Walking code points keeps surrogate pairs and
            // multi-byte characters whole.
            for (cp in "$SERVICE_PREFIX${computer.ifBlank { "this PC" }}".codePoints()) {
                val piece = String(Character.toChars(cp))
                val size = piece.toByteArray(Charsets.UTF_8).size
                // The prefix takes 22 bytes, leaving 41 for the name; the first character that
                // would pass 63 ends it.
                if (bytes + size > NAME_BYTES) break
                append(piece)
                bytes += size
            }
        }.trimEnd()

    /**
     * A name without the prefix comes back unchanged; a truncated name stays truncated.
     */
    fun computerName(serviceName: String): String = serviceName.removePrefix(SERVICE_PREFIX)

    fun hostLiteral(address: String): String {
        val host = address.trim('[', ']').substringBefore('%')
        return if (":" in host) "[$host]" else host
    }

    /** Append the versioned root exactly once. */
    fun baseUrl(host: String, port: Int): String = "http://${hostLiteral(host)}:$port$API_ROOT"

    // ── The pairing window ──
    const val PAIRING_TIMEOUT_MS = 10_000
    const val CALL_TIMEOUT_MS = 180_000
    const val HOST_WAIT_MS = 170_000L

    /** Largest body size, in bytes. */
    const val MAX_BODY_BYTES = 4L * 1024L * 1024L

    /** True for a plain-http URL on a local-network host with a valid port and exactly the API root as path. */
    fun isDoor(baseUrl: String): Boolean {
        // Malformed input, or a URI without a host, is false rather than an exception.
        val uri = runCatching { URI(baseUrl) }.getOrNull() ?: return false
        val host = uri.host ?: return false
        // A missing port reads as -1 and fails the range; a trailing slash fails the exact path
        // match.
        return uri.scheme == "http" && uri.port in 1..65535 &&
            uri.rawPath == API_ROOT && OwnKeyProvider.isLocalNetwork(host)
    }
}
