package com.bradania.latex.core

/**
 * Minimal byte source; when [range] is given only that byte span is requested.
 */
fun interface MathModelFetching {
    /**
     * range is inclusive at both ends; null fetches the whole resource.
     */
    suspend fun data(url: String, range: LongRange?): ByteArray
}
