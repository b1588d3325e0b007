package com.bradania.latex.ui

/** Turns dark rendering of PDF pages on or off. */
internal class DarkPdfPagesToggle(private val settings: AppSettings) : (Boolean) -> Unit {
    /**
     * Forwards the switch's new state unchanged to the settings.
     */
    override fun invoke(enabled: Boolean) = settings.changeDarkPdfPages(enabled)
}
