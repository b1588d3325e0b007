package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.SpellCheck
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Spell checking for the editor. Words are split off the compose thread and checked half a second
// after the last change; verdicts and suggestions are cached until the language changes.

class SpellModel(private val checker: SpellChecker, private val scope: CoroutineScope) {
    /**
     * Maps each distinct word's text to whether the checker called it misspelled, for the current
     * language only.
     */
    private val known = HashMap<String, Boolean>()
    // Cleared when the language changes.
    private val corrections = HashMap<String, List<String>>()
    private var language: String? = null
    /**
     * Each word's range is paired with the text it had when checked, so wordAt can reject ranges
     * the user has since edited.
     */
    var misspelled: List<Pair<SpellCheck.Word, String>> by mutableStateOf(listOf())
        private set

    private var job: Job? = null

    // Only words without a cached verdict are put to the checker.
    fun check(text: String, language: String?) {
        // Cancelling first keeps a check on older text from overwriting results for this call.
        job?.cancel()
        if (language != this.language) {
            this.language = language
            known.clear()
            corrections.clear()
        }
        if (language == null) {
            misspelled = listOf()
            return
        }
        job =
            scope.launch {
                // Wait for typing to settle; a newer call cancels this one.
                delay(500)

                val found =
                    withContext(Dispatchers.Default) { SpellCheck.words(text).map { it to it.of(text) } }

                // Each distinct string is asked about once, however often it occurs.
                val fresh = found.map { it.second }.toSet() - known.keys
                if (fresh.isNotEmpty()) {
                    // If the checker fails, every fresh word is recorded as correct until the
                    // language changes.
                    val wrong = orIfFailed(setOf()) { checker.misspelled(fresh, language) }
                    fresh.forEach { known[it] = it in wrong }
                }
                // Keeps every occurrence, not one per distinct word.
                misspelled = found.filter { known[it.second] == true }
            }
    }

    // The misspelled word lying under an offset, as long as the text there still reads the same.
    fun wordAt(text: String, offset: Int): SpellCheck.Word? =
        misspelled
            .firstOrNull { (w, s) ->
                offset in w.start..w.end && w.end <= text.length && text.regionMatches(w.start, s, 0, s.length)
            }
            ?.first

    // At most six suggestions per word, cached until the language changes. Failed lookups are not
    // cached.
    suspend fun suggestions(word: String): List<String> {
        corrections[word]?.let { return it }
        val language = language ?: return listOf()
        return orIfFailed(listOf()) {
            checker.suggestions(word, language).take(6).also {
                corrections[word] = it
            }
        }
    }

    fun stop() {
        job?.cancel()
        misspelled = listOf()
    }

    // Falls back on any failure, but lets cancellation through.
    private inline fun <T> orIfFailed(fallback: T, ask: () -> T): T =
        try {
            ask()
        } catch (e: CancellationException) {
            // Without the rethrow, a cancelled check would cache its fresh words as correct.
            throw e
        } catch (_: Exception) {
            fallback
        }
}
