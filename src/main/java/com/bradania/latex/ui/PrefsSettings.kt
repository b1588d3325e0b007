/*
 * Adapts Prefs to SettingsStore by forwarding string reads and writes unchanged.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.SettingsStore

/** [SettingsStore] backed by [Prefs]. */
private class PrefsSettings(private val prefs: Prefs) : SettingsStore {
    override fun string(key: String) = prefs.string(key)
    /**
     * A null value passes through to Prefs as is.
     */
    override fun putString(key: String, value: String?) = prefs.putString(key, value)
}
