/*
 * One suspending call sends a request and returns a fully buffered response.
 */
package com.bradania.latex.core

/** The network boundary. */
interface Http {
    suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): HttpResponse
}
