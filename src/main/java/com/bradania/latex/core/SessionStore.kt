package com.bradania.latex.core

/** The stored sign-in, if any. */
interface SessionStore {
    /**
     * null means there is no stored sign-in.
     */
    fun load(): BradaniaSession?
    fun save(session: BradaniaSession?)
}
