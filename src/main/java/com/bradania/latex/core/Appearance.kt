/*
 * Maps stored appearance ids to themes, falling back to SYSTEM for null or unknown values.
 */
package com.bradania.latex.core

enum class Appearance(val id: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");
    
    companion object {
        fun stored(value: String?): Appearance =
            entries.firstOrNull { it.id == value } ?: SYSTEM
    }
}
