package com.bradania.latex.ui

/** Turns the editor's line numbers on or off. */
internal class LineNumbersToggle(private val settings: AppSettings) : (Boolean) -> Unit {
    /**
     * Forwards the switch's new state unchanged to the settings.
     */
    override fun invoke(enabled: Boolean) = settings.changeLineNumbers(enabled)
}
