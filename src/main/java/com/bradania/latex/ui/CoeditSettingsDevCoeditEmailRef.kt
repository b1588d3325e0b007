/*
 * Exposes the settings' changeDevCoeditEmail as a function reference bound to the given receiver.
 */
package com.bradania.latex.ui

internal fun coeditSettingsDevCoeditEmailRef(receiver: AppSettings): (String) -> Unit = receiver::changeDevCoeditEmail
