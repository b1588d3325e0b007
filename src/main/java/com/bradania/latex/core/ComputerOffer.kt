package com.bradania.latex.core

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * What the computer's pairing QR code carries: the window's offer key, the door's mDNS service
 * name, its port and the addresses it listens on. A device that reads it pairs under [key]
 * without typing a code.
 */
class ComputerOffer(
    val key: ByteArray,
    val serviceName: String,
    val port: Int,
    val addresses: List<String>,
) {
    /** The door's base URL at each address, in the order given. */
    val bases: List<String>
        get() = addresses.map { ComputerProtocol.baseUrl(it, port) }

    /**
     * The offer as the QR code's text:
     * `bradania-latex://pair?v=1&key=<Base64URL>&name=<name>&port=<port>&a=<address>…`.
     */
    fun encode(): String = buildString {
        append(PREFIX)
        append("v=1")
        append("&key=").append(Base64URL.encode(key))
        append("&name=").append(URLEncoder.encode(serviceName, Charsets.UTF_8))
        append("&port=").append(port)
        for (address in addresses) append("&a=").append(URLEncoder.encode(address, Charsets.UTF_8))
    }

    companion object {
        const val PREFIX = "bradania-latex://pair?"

        /**
         * Reads back what [encode] wrote, or null when the text is not one of our offers: another
         * prefix or version, a key that is not 32 bytes, no name, or a port outside 1–65535.
         */
        fun decode(text: String): ComputerOffer? {
            val query = text.trim().takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX) ?: return null
            // A malformed %-escape makes the whole text unreadable.
            val fields = runCatching {
                query.split('&').filter(String::isNotEmpty).map {
                    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                        URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
                }
            }.getOrNull() ?: return null
            fun one(name: String) = fields.firstOrNull { it.first == name }?.second
            if (one("v") != "1") return null
            val key = one("key")?.let(Base64URL::decode)?.takeIf { it.size == AESGCM.KEY_BYTES } ?: return null
            val name = one("name")?.takeIf(String::isNotBlank) ?: return null
            val port = one("port")?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            val addresses = fields.filter { it.first == "a" && it.second.isNotEmpty() }.map { it.second }
            return ComputerOffer(key, name, port, addresses)
        }
    }
}
