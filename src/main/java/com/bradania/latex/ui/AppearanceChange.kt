/*
 * Adapts AppSettings.changeAppearance into an (Appearance) -> Unit callback that forwards each
 * choice unchanged.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.Appearance

/** Switches the appearance. */
internal class AppearanceChange(private val settings: AppSettings) : (Appearance) -> Unit {
    override fun invoke(appearance: Appearance) = settings.changeAppearance(appearance)
}
