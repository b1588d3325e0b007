/*
 * Holds the state of a project-wide find-and-replace and reruns the search whenever the query or a
 * flag changes. Each search cancels the previous job, waits a debounce delay, then runs
 * ProjectSearch.findAll over the session's file texts on the Default dispatcher and publishes
 * either the results or the invalid-pattern message. Replacements edit files through the session
 * and then search again with no delay, so the shown matches follow the new text.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.ProjectSearch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Project-wide search state. */
class SearchModel(
    private val session: ProjectSession,
    private val scope: CoroutineScope,
) {
    var query by mutableStateOf(""); private set
    var replacement by mutableStateOf("")
    var regex by mutableStateOf(false); private set
    var caseSensitive by mutableStateOf(false); private set
    var wholeWord by mutableStateOf(false); private set

    var results by mutableStateOf<ProjectSearch.Results?>(null)
        private set
    var invalid by mutableStateOf<String?>(null)
        private set
    var replaced by mutableStateOf<Int?>(null)
        private set

    private var job: Job? = null

    val options: ProjectSearch.Options
        get() = ProjectSearch.Options(query, regex, caseSensitive, wholeWord)

    fun changeQuery(v: String) { query = v; search() }
    fun changeRegex(v: Boolean) { regex = v; search() }
    fun changeCase(v: Boolean) { caseSensitive = v; search() }
    fun changeWholeWord(v: Boolean) { wholeWord = v; search() }

    fun search(wait: Long = 250) {
        // Cancelling first means only the newest search can publish results, so a slow older run
        // cannot overwrite a newer one.
        job?.cancel()
        replaced = null
        val o = options
        // An empty query clears both results and error without launching a job.
        if (o.query.isEmpty()) {
            results = null
            invalid = null
            return
        }
        val paths = session.files
        job = scope.launch {
            delay(wait) // let typing settle
            try {
                val found = withContext(Dispatchers.Default) {
                    // Files whose text comes back null are left out of the search.
                    ProjectSearch.findAll(paths.mapNotNull { p -> session.text(p)?.let { p to it } }, o)
                }
                results = found
                invalid = null
            } catch (e: ProjectSearch.InvalidPattern) {
                results = null
                invalid = e.message
            }
        }
    }

    /** Replace one match. */
    fun replace(match: ProjectSearch.Match) {
        val o = options
        session.change(match.file) { ProjectSearch.replaceOne(it, match, o, replacement) }
        search(wait = 0)
    }

    fun replaceAll() {
        val o = options
        var n = 0
        // Distinct files mean each file is rewritten once, even when it holds several matches.
        results?.matches?.map { it.file }?.distinct()?.forEach { file ->
            session.change(file) {
                val (t, k) = ProjectSearch.replaceAll(it, o, replacement)
                n += k
                t
            }
        }
        search(wait = 0)
        // Set after search, because search resets replaced to null.
        replaced = n
    }
}
