package com.bradania.latex.ui

/** Toggles whether the working copy is kept. */
internal class KeepWorkingCopyToggle(private val settings: AppSettings) : (Boolean) -> Unit {
    /**
     * Forwards the switch's new state unchanged to the settings.
     */
    override fun invoke(enabled: Boolean) = settings.changeKeepWorkingCopy(enabled)
}
