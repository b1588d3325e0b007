package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.AIFix
import com.bradania.latex.core.AIRoute
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.ComputerError
import com.bradania.latex.core.FixHostJob
import com.bradania.latex.core.OwnKeyClient
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The AI fixes of one project's compile problems, one [Entry] per [CompileIssue]: the question
 * sent along the route the router picked, the suggestion that came back, and its application to
 * the [session]'s files, which can be undone.
 */
class AIFixModel(
    private val ai: AIModel,
    private val session: ProjectSession,
    private val scope: CoroutineScope,
) {
    /** Where one issue's fix stands. */
    sealed interface Phase {
        data object Asking : Phase
        data class Answered(val suggestion: AIFix.Suggestion) : Phase
        data class Applied(val suggestion: AIFix.Suggestion) : Phase
        data class Failed(val message: String) : Phase
    }

    /**
     * One issue's fix: who answers it ([via]), the prompt [sent], the provider's [filing] notice
     * where the region asks for one, and a [note] when the files changed under an apply or undo.
     */
    class Entry(val via: String, val sent: String, val filing: String?) {
        var phase: Phase by mutableStateOf(Phase.Asking)
            internal set
        var note: String? by mutableStateOf(null)
            internal set
        internal var job: Job? = null

        /** The changes that take an applied fix back out. */
        internal var undo: List<AIFix.Change> = emptyList()
    }

    val entries = mutableStateMapOf<CompileIssue, Entry>()

    /** Asks for a fix of [issue] along [route]; an earlier question about it is dropped. */
    fun ask(issue: CompileIssue, route: AIRoute, t: Texts) {
        entries[issue]?.job?.cancel()
        val request = AIFix.request(
            issue, session.files, session::text, session.main, session.engine?.id, session.compileLog, t.language.id,
        )
        val router = ai.router
        val via = (route as? AIRoute.OwnKey)?.endpoint?.displayName ?: engineName(t, route.engine)
        // A provider filed in the region names its filing with every answer.
        val filing = (route as? AIRoute.OwnKey)?.let { own ->
            router.providers.firstOrNull { it.name == own.endpoint.providerName }
                ?.let { p -> p.filedService?.let { t.aiFiling(it, p.filingNumber ?: "") } }
        }
        val entry = Entry(via, request.user, filing)
        entries[issue] = entry
        entry.job = scope.launch {
            entry.phase = try {
                val raw = when (route) {
                    is AIRoute.OwnKey -> ai.client.complete(route.endpoint, request.aiRequest)
                    AIRoute.OwnComputer -> {
                        val link = ai.computer ?: throw ComputerError.NotPaired
                        FixHostJob.ask(request) { link.send(FixHostJob.SERVICE, 1, it) }.text
                    }
                    // No model on this device writes fixes.
                    AIRoute.ThisDevice -> throw ComputerError.Job("no_engine")
                }
                // The mainland rules may keep an answer from being shown.
                if (router.withholds(raw)) throw OwnKeyClient.Failure.Refused
                AIFix.answer(raw)?.let { Phase.Answered(AIFix.suggestion(it, request, session::text)) }
                    ?: Phase.Failed(t.aiUnreadable)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Phase.Failed(ai.message(t, e))
            }
        }
    }

    /** Stops the question about [issue] and forgets it. */
    fun cancel(issue: CompileIssue) {
        entries.remove(issue)?.job?.cancel()
    }

    /**
     * Applies the answered fix of [issue] to the files and shows its first line in the editor;
     * false (with a note) when the files no longer hold what the fix replaces.
     */
    fun apply(issue: CompileIssue, t: Texts): Boolean {
        val entry = entries[issue] ?: return false
        val suggestion = (entry.phase as? Phase.Answered)?.suggestion ?: return false
        val undo = AIFix.changes(suggestion, session::text)?.let(::write)
        if (undo == null) {
            entry.note = t.aiChanged
            return false
        }
        entry.undo = undo
        entry.note = null
        entry.phase = Phase.Applied(suggestion)
        suggestion.patch?.let { session.jumpTo(it.file, it.startLine) }
        return true
    }

    /** Takes the applied fix of [issue] back out, or notes that the files changed too much. */
    fun undo(issue: CompileIssue, t: Texts) {
        val entry = entries[issue] ?: return
        val suggestion = (entry.phase as? Phase.Applied)?.suggestion ?: return
        if (AIFix.undoing(entry.undo, session::text)?.let(::write) == null) {
            entry.note = t.aiUndoChanged
            return
        }
        entry.undo = emptyList()
        entry.note = null
        entry.phase = Phase.Answered(suggestion)
    }

    /**
     * Writes [changes] into their files, all or none; the changes that take them back, or null
     * when one of them no longer fits its file.
     */
    private fun write(changes: List<AIFix.Change>): List<AIFix.Change>? {
        val results = changes.groupBy { it.file }.map { (file, group) ->
            val text = session.text(file) ?: return null
            file to (AIFix.apply(group, text) ?: return null)
        }
        for ((file, result) in results) session.change(file) { result.first }
        return results.flatMap { it.second.second }
    }
}
