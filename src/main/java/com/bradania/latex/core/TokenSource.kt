package com.bradania.latex.core

/**
 * Where compile tokens come from. [refresh] asks for a new token rather than a cached one.
 */
interface TokenSource {
    suspend fun token(refresh: Boolean): CompileToken
}
