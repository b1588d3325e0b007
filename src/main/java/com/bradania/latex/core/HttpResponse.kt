/*
 * Holds a completed response whose body has already been read.
 */
package com.bradania.latex.core

/** A fully buffered response. */
class HttpResponse(val status: Int, val headers: Map<String, String>, val body: ByteArray) {
    /**
     * Header names match case-insensitively, giving the first match's value or null.
     */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
