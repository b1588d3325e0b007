package com.bradania.latex.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/**
 * The [Http] implementation: a real request over [HttpURLConnection].
 */
class UrlConnectionHttp(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 600_000,
) : Http {

    override suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): HttpResponse = withContext(Dispatchers.IO) {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            // Redirects are not followed, so a 3xx comes back to the caller with its own status
            // and headers.
            connection.instanceFollowRedirects = false
            headers.forEach { (n, v) -> connection.setRequestProperty(n, v) }
            if (body != null) {
                connection.doOutput = true
                // The body is sent as one fixed-length buffer rather than chunked. No streaming mode:
                // in it HttpURLConnection drops the body of a 401 answer, and with it the error code.
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // Non-2xx still carries a body worth reading (a provider's error message).
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            // errorStream can be null when the server sent no body; that yields an empty array.
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            // A header repeated in the response becomes one value, its values joined by commas.
            val responseHeaders = connection.headerFields
                .filterKeys { it != null } // the status line keeps a null key
                .mapValues { it.value.joinToString(",") }
            HttpResponse(status, responseHeaders, bytes)
        } catch (error: IOException) {
            throw error
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect()
        }
    }

}
