/*
 * Exposes the settings' changeDevCoedit as a function reference bound to the given receiver.
 */
package com.bradania.latex.ui

internal fun coeditSettingsDevCoeditRef(receiver: AppSettings): (String) -> Unit = receiver::changeDevCoedit
