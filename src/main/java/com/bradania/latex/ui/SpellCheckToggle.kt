package com.bradania.latex.ui

/** Turns the editor's spell check on or off. */
internal class SpellCheckToggle(private val settings: AppSettings) : (Boolean) -> Unit {
    /**
     * Forwards the switch's new state unchanged to the settings.
     */
    override fun invoke(enabled: Boolean) = settings.changeSpellCheck(enabled)
}
