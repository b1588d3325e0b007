package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.AIBlocked
import com.bradania.latex.core.AIFix
import com.bradania.latex.core.AIRequest
import com.bradania.latex.core.AIRoute
import com.bradania.latex.core.AIRouting
import com.bradania.latex.core.AITask
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.ComputerError
import com.bradania.latex.core.FormulaInsertion
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.OwnKeyClient
import com.bradania.latex.core.Preamble
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * What the AI panel works on: the [source] of the file in view, the last compile's [log], the app
 * [model], and [onChanged], which puts a new text of that file in place.
 */
class AIContextValues(
    val source: () -> String,
    val log: () -> String,
    val model: AppModel,
    val onChanged: (String) -> Unit,
)

/**
 * How the panel's requests reach a language model along a route: the person's own endpoint.
 * Neither this device nor a paired computer runs one for the panel here.
 */
val appLLM: suspend (AIModel, AIRoute, AIRequest) -> String = { ai, route, request ->
    when (route) {
        is AIRoute.OwnKey -> ai.client.complete(route.endpoint, request).also {
            // The mainland rules may keep an answer from being shown.
            if (ai.router.withholds(it)) throw OwnKeyClient.Failure.Refused
        }
        AIRoute.ThisDevice, AIRoute.OwnComputer -> throw ComputerError.Job("no_engine")
    }
}

/**
 * What the panel's view models share: [working] while a request runs, and [error] when it could
 * not be sent or failed.
 */
abstract class AIPanelViewModel(
    protected val ai: AIModel,
    private val llm: suspend (AIModel, AIRoute, AIRequest) -> String,
) {
    var working by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        protected set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs [block] unless a run is under way; its failure is told in [t]'s words. */
    protected fun launch(t: Texts, block: suspend () -> Unit) {
        if (working) return
        working = true
        error = null
        scope.launchAction(onError = { error = ai.message(t, it) }, onDone = { working = false }, block = block)
    }

    /** Sends [request] where the router puts the panel's work and hands the answer to [done]. */
    protected fun send(t: Texts, request: AIRequest, done: (String) -> Unit) {
        if (working) return
        when (val routing = ai.router.route(AITask.EXPLAIN)) {
            is AIRouting.Ready -> launch(t) { done(llm(ai, routing.route, request)) }
            is AIRouting.Blocked -> error = if (routing.reason == AIBlocked.DEVICE_UNAVAILABLE) t.aiDeviceUnavailable else t.aiNeedsSetup
        }
    }
}

/** Explains the source in plain words. */
class AIExplainViewModel(
    ai: AIModel,
    llm: suspend (AIModel, AIRoute, AIRequest) -> String,
) : AIPanelViewModel(ai, llm) {
    var advice by mutableStateOf("")
        private set

    fun run(context: AIContextValues) {
        val t = context.model.texts
        send(t, AIRequest(explainSystem(t.language.id), context.source().take(AIFix.SOURCE_BUDGET))) { advice = it }
    }
}

/** Polishes the prose of the source; the polished text waits in [preview] until accepted. */
class AIPolishViewModel(
    ai: AIModel,
    llm: suspend (AIModel, AIRoute, AIRequest) -> String,
) : AIPanelViewModel(ai, llm) {
    var preview by mutableStateOf("")
        private set

    fun run(context: AIContextValues) {
        val t = context.model.texts
        // The whole text goes, since the answer takes its place.
        send(t, AIRequest(POLISH_SYSTEM, context.source())) { preview = it }
    }

    fun accept(context: AIContextValues) {
        if (preview.isEmpty()) return
        // Answers come trimmed; the file keeps its final line break.
        context.onChanged(if (context.source().endsWith("\n")) preview + "\n" else preview)
        preview = ""
    }

    fun discard() {
        preview = ""
    }
}

/**
 * Explains the first error of the last compile and offers its fix, asked as the fix cards ask
 * ([AIFix]) about the source in view.
 */
class AIDiagnoseViewModel(
    ai: AIModel,
    llm: suspend (AIModel, AIRoute, AIRequest) -> String,
) : AIPanelViewModel(ai, llm) {
    /** What went wrong, and the changed lines that fix it. */
    class Advice(val explanation: String, val fix: String, internal val suggestion: AIFix.Suggestion)

    var advice by mutableStateOf<Advice?>(null)
        private set

    fun run(context: AIContextValues) {
        if (working) return
        val t = context.model.texts
        val log = context.log()
        val issue = firstError(log)
        if (issue == null) {
            error = t.aiNoError
            return
        }
        val source = context.source()
        val file = issue.file ?: SOURCE
        // The source in view is read as the file the error names; it is the main file when it
        // holds a preamble to add packages to.
        val request = AIFix.request(
            issue.copy(file = file), listOf(file), { source }, file.takeIf { Preamble.insertionPoint(source) != null },
            null, log, t.language.id,
        )
        send(t, request.aiRequest) { raw ->
            val suggestion = AIFix.answer(raw)?.let { AIFix.suggestion(it, request) { source } }
            if (suggestion == null) {
                error = t.aiUnreadable
            } else {
                val lines = suggestion.patch?.replacement.orEmpty() + suggestion.packages.map { "\\usepackage{$it}" }
                advice = Advice(suggestion.explanation, lines.joinToString("\n"), suggestion)
            }
        }
    }

    /** Puts the fix into the source; when the source changed since, says so instead. */
    fun apply(context: AIContextValues) {
        val a = advice ?: return
        val source = context.source()
        val fixed = AIFix.changes(a.suggestion) { source }?.let { AIFix.apply(it, source) }
        if (fixed == null) {
            error = context.model.texts.aiChanged
            return
        }
        context.onChanged(fixed.first)
        advice = null
    }

    companion object {
        /** The name the source goes by when the error names no file. */
        const val SOURCE = "main.tex"

        private val FILE_LINE = Regex("""^(.*?):(\d+): (.*)$""")
        private val LINE_AT = Regex("""^l\.(\d+)""")

        /** The first error TeX logged, as `file:line: message` or as `! message` with its `l.<n>`. */
        fun firstError(log: String): CompileIssue? {
            val lines = AIFix.splitLines(log)
            val at = lines.indexOfFirst(AIFix::startsError).takeIf { it >= 0 } ?: return null
            val first = lines[at]
            FILE_LINE.find(first)?.let { m ->
                return CompileIssue(m.groupValues[1].removePrefix("./"), m.groupValues[2].toInt(), m.groupValues[3].trim())
            }
            val line = lines.drop(at + 1).firstNotNullOfOrNull { LINE_AT.find(it)?.groupValues?.get(1)?.toInt() }
            return CompileIssue(null, line, first.removePrefix("! ").trim())
        }
    }
}

/**
 * Reads a formula from a picture with the maths reader's engine; the LaTeX it read waits in
 * [imageLatex] until inserted.
 */
class AIImageViewModel(
    ai: AIModel,
    llm: suspend (AIModel, AIRoute, AIRequest) -> String,
) : AIPanelViewModel(ai, llm) {
    var imageLatex by mutableStateOf<String?>(null)
        private set

    /** Opens the platform's picker; the panel hands it in. */
    internal var picker: (() -> Unit)? = null

    fun pick(context: AIContextValues) {
        val open = picker
        if (open == null) {
            error = context.model.texts.mathFailed
            return
        }
        open()
    }

    /** Reads the formula in the picked picture [bytes]. */
    fun read(bytes: ByteArray, context: AIContextValues) {
        val model = context.model
        val t = model.texts
        launch(t) {
            imageLatex = null
            val image = model.platform.decodeGray(bytes)
            // Read as the maths reader reads a picture, along its route.
            val found = image?.let { readFormula(model.math, MathInput(MathInput.Kind.IMAGE, it)) }
            when {
                image == null -> error = t.mathFailed
                found == null -> error = t.aiNeedsSetup
                else -> imageLatex = found.firstOrNull() ?: run { error = t.mathFailed; null }
            }
        }
    }

    /** Inserts the formula as a display equation at the end of the document's body. */
    fun apply(context: AIContextValues) {
        val latex = imageLatex ?: return
        val source = context.source()
        val at = source.lastIndexOf("\\end{document}").takeIf { it >= 0 } ?: source.length
        val snippet = FormulaInsertion.snippet(latex, FormulaInsertion.Mode.DISPLAY).text
        context.onChanged(source.substring(0, at) + snippet + "\n" + source.substring(at))
        imageLatex = null
    }
}

/** The instructions for explaining a source, answered in the language tagged [language]. */
private fun explainSystem(language: String) = """
You explain LaTeX to the person who wrote it. You are given a LaTeX source, or its beginning. In a few short sentences of plain text, in the language whose BCP 47 tag is $language, say what it is made of and what it does. Reply with the explanation only.
""".trim()

/** The instructions for polishing a source. */
private val POLISH_SYSTEM = """
You polish the prose of a LaTeX document. You are given its whole source. Correct spelling, grammar, doubled words and stray spaces in the text, and leave every command, environment, label, citation and comment as it is. Reply with the whole corrected source and nothing else.
""".trim()
