package com.bradania.latex.core

/** Supplies the Mathpix app token for a request. */
interface MathpixTokens {
    /**
     * Called once for every recognize call, and it may suspend.
     */
    suspend fun token(): String
}
