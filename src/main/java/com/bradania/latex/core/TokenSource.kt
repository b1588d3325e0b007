package com.bradania.latex.core

/**
 * Where compile tokens come from. [refresh] asks for a new token rather than a cached one;
 * the result may be null.
 */
interface TokenSource {
    /**
     * The result may be null for either value of refresh.
     */
    suspend fun token(refresh: Boolean): CompileToken?
}
