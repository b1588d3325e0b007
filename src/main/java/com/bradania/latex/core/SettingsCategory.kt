package com.bradania.latex.core

/**
 * The settings categories, in the order they are shown.
 */
enum class SettingsCategory(val id: String) {
    /**
     * Declaration order is display order. of() returns the first match, so ids must stay unique.
     */
    GENERAL("general"),
    EDITOR("editor"),
    AI("ai"),
    MATH("math"),
    GIT("git"),
    HISTORY("history"),
    COEDIT("coedit"),
    BRADANIA("bradania"),
    PLAN("plan"),
    GUIDE("guide"),
    FAQ("faq"),
    TROUBLESHOOTING("troubleshooting"),
    DEVICES("devices"),
    ABOUT("about");

    companion object {
        /**
         * The categories to show: AI and co-editing only when they are offered.
         */
        fun shown(aiOffered: Boolean, coeditOffered: Boolean): List<SettingsCategory> =
            entries.filter { !((it == AI && !aiOffered) || (it == COEDIT && !coeditOffered)) }

        /** The category with this id, or null. */
        fun of(id: String): SettingsCategory? = entries.firstOrNull { it.id == id }
    }
}
