package com.bradania.latex.desktop

import com.bradania.latex.ui.SpellChecker
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.lucene.analysis.hunspell.Dictionary
import org.apache.lucene.analysis.hunspell.Hunspell
import org.apache.lucene.analysis.hunspell.TimeoutPolicy
import org.apache.lucene.store.ByteBuffersDirectory

/**
 * Spell-check using Hunspell dictionaries (aff/dic). The dictionary is bundled with the desktop app
 * and is **fixed and English-only** — [fixedEnglish].
 *
 * Engine: Apache Lucene's `hunspell` package (`Dictionary` + `Hunspell`), plain JVM.
 *
 * Only `en` language tags (with any region suffix) are resolved; for other languages nothing is
 * reported as misspelled and no suggestions are returned.
 */
class HunspellChecker(
    private val open: (String) -> InputStream?,
) : SpellChecker {

    override val fixedEnglish: Boolean = true

    /**
     * Loaded once, on first use. It stays null if either file cannot be opened or parsing throws,
     * and then every lookup behaves as an unsupported language. Both streams are closed once the
     * Dictionary is built.
     */
    private val hunspell: Hunspell? by lazy {
        runCatching {
            open("dictionaries/en_US/en_US.aff")?.use { aff ->
                open("dictionaries/en_US/en_US.dic")?.use { dic ->
                    Hunspell(Dictionary(ByteBuffersDirectory(), "hunspell", aff, dic), TimeoutPolicy.RETURN_PARTIAL_RESULT) {}
                }
            }
        }.getOrNull()
    }

    // Typographic apostrophes are normalized to ASCII before the dictionary lookup.
    private fun plain(word: String) = word.replace('’', '\'')

    private fun dictionaryFor(language: String): Hunspell? {
        // Only the part before the first hyphen counts, case-insensitively: "en-GB" and "EN" map
        // to "en".
        val tag = language.substringBefore('-').lowercase()
        return if (tag == "en") hunspell else null
    }

    override suspend fun misspelled(words: Set<String>, language: String): Set<String> =
        withContext(Dispatchers.Default) {
            val dictionary = dictionaryFor(language) ?: return@withContext emptySet()
            // Keeps the caller's original spellings, curly apostrophes included, so results match
            // the input set.
            words.filterTo(HashSet()) { !dictionary.spell(plain(it)) }
        }

    override suspend fun suggestions(word: String, language: String): List<String> =
        withContext(Dispatchers.Default) {
            val dictionary = dictionaryFor(language) ?: return@withContext emptyList()
            val plainWord = plain(word)
            // suggest() is case-sensitive, so capitalized input is also tried lowercased and the
            // results title-cased; those come first, followed by the suggestions for the word as typed.
            val capitalized = plainWord.first().isUpperCase() && plainWord.drop(1).none { it.isUpperCase() }
            val lower = if (capitalized) dictionary.suggest(plainWord.lowercase()).map { it.replaceFirstChar { c -> c.titlecase() } } else emptyList()
            (lower + dictionary.suggest(plainWord)).distinct()
        }
}
