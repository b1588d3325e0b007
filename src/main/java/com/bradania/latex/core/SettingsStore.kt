package com.bradania.latex.core

/** The platform key–value store settings persist into. */
interface SettingsStore {
    /**
     * null means the key holds no value.
     */
    fun string(key: String): String?
    fun putString(key: String, value: String?)
}
