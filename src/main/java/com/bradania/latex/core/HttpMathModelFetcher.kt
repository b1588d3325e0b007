/*
 * Fetches bytes by GET, optionally only a byte range, and fails on any status other than the
 * expected one.
 */
package com.bradania.latex.core

import java.io.IOException
import kotlin.ranges.LongRange

/** [MathModelFetching] over an [Http] boundary. */
class HttpMathModelFetcher(private val http: Http = UrlConnectionHttp()) : MathModelFetching {
    override suspend fun data(url: String, range: LongRange?): ByteArray {
        val headers = buildMap {
            // Both bounds are inclusive, so a range of 0..99 asks for 100 bytes.
            if (range != null) put("Range", "bytes=${range.first}-${range.last}")
            put("Cache-Control", "no-cache")
        }
        val response = http.send("GET", url, headers, body = null)
        // A ranged request must get 206 Partial Content and a plain one 200; anything else throws
        // with the URL's last path segment.
        if (response.status != if (range != null) 206 else 200)
            throw IOException("${url.substringAfterLast('/')}: HTTP ${response.status}")
        return response.body
    }
}
