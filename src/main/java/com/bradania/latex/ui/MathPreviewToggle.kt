package com.bradania.latex.ui

/** Turns the math preview on or off. */
internal class MathPreviewToggle(private val settings: AppSettings) : (Boolean) -> Unit {
    /**
     * Forwards the switch's new state unchanged to the settings.
     */
    override fun invoke(enabled: Boolean) = settings.changeMathPreview(enabled)
}
