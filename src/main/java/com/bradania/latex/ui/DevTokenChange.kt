package com.bradania.latex.ui

/** Sets the developer server's token. */
internal class DevTokenChange(private val settings: AppSettings) : (String) -> Unit {
    /**
     * Forwards the token unaltered on every change to the settings.
     */
    override fun invoke(token: String) = settings.changeDevToken(token)
}
