package com.bradania.latex.ui

import com.bradania.latex.core.SettingsStore

/**
 * The settings persistence the UI talks to: the string-only [SettingsStore] plus two typed
 * conveniences built on top of it.
 *
 * Lists are stored as newline-joined strings, so entries must not contain newlines, and empty
 * entries are dropped when read back.
 */
interface Prefs : SettingsStore {
    /** Boolean via the string store; [default] if the key is unset or not `true`/`false`. */
    fun bool(key: String, default: Boolean): Boolean = string(key)?.toBooleanStrictOrNull() ?: default
    /**
     * Writes exactly `true`/`false`, the only forms [bool] accepts.
     */
    fun putBool(key: String, value: Boolean) = putString(key, value.toString())

    /** A stored string list, newline-delimited (see the class note); empty if unset. */
    fun list(key: String): List<String> =
        string(key)?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * An entry containing a newline reads back as several entries, and empty entries vanish; an
     * empty list is stored as an empty string.
     */
    fun putList(key: String, value: List<String>) = putString(key, value.joinToString("\n"))
}
