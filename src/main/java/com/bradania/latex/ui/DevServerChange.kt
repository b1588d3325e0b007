package com.bradania.latex.ui

/** Sets the developer server's address. */
internal class DevServerChange(private val settings: AppSettings) : (String) -> Unit {
    /**
     * Forwards the address unaltered on every change to the settings.
     */
    override fun invoke(server: String) = settings.changeDevServer(server)
}
