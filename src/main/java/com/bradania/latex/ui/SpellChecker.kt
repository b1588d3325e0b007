package com.bradania.latex.ui

/**
 * Both queries suspend, so callers must run them inside a coroutine.
 */
interface SpellChecker {
    /** Whether the backend is fixed to English. */
    val fixedEnglish: Boolean
        get() = false

    /** Misspelled words among [words] for [language]. */
    suspend fun misspelled(words: Set<String>, language: String): Set<String>

    /** Suggested corrections for [word]. */
    suspend fun suggestions(word: String, language: String): List<String>
}
