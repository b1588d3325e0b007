package com.bradania.latex.ui

/** Turns completion on or off. */
internal class CompletionToggle(private val settings: AppSettings) : (Boolean) -> Unit {
    /**
     * Forwards the switch's new state unchanged to the settings.
     */
    override fun invoke(enabled: Boolean) = settings.changeCompletion(enabled)
}
