// Part of the compile-service stand-in (see CompileService): one LaTeX build of a project folder
// with the machine's TeX Live (latexmk running pdflatex/xelatex/lualatex, and bibtex when the
// document has a bibliography), and what its log says: errors, warnings, missing characters,
// pages. SyncTeX input names are rewritten under /project/, as the real service names them.
package com.bradania.latex.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Builds [main] (a path relative to [source]) into [out]. The PDF, SyncTeX and log of the last
 * build are copied to [result] as `output.pdf`, `output.synctex.gz` and `output.log`.
 */
internal class LatexBuild(private val source: File, private val out: File, private val result: File) {

    enum class Status(val wire: String) { SUCCESS("success"), PARTIAL("partial"), FAILURE("failure"), TIMEOUT("timeout") }

    /** One error from the log; [file] is relative to the project, null outside it. */
    data class Issue(val file: String?, val line: Int?, val message: String)

    data class Outcome(
        val status: Status,
        val errors: List<Issue>,
        val warnings: Int,
        val missingChars: Int,
        val pages: Int?,
        val runMs: Long,
        val pdf: File?,
        val synctex: File?,
        val log: File?,
    )

    /**
     * Runs [compiler] (pdflatex when null) on [main] within [limitSeconds]. Without [keep] the
     * auxiliary files of earlier builds are dropped first, so the build starts clean.
     */
    fun run(main: String, compiler: String?, keep: Boolean, limitSeconds: Int): Outcome {
        val started = System.nanoTime()
        fun ms() = (System.nanoTime() - started) / 1_000_000
        if (!keep) out.deleteRecursively()
        result.deleteRecursively()
        out.mkdirs()
        result.mkdirs()
        val engine = compiler ?: "pdflatex"
        val flag = ENGINES[engine]
        if (flag == null || !onPath(engine)) {
            return Outcome(Status.FAILURE, listOf(Issue(null, null, "$engine is not available on this compile server")),
                0, 0, null, ms(), null, null, null)
        }
        val stem = main.substringAfterLast('/').substringBeforeLast('.')
        // Outputs of the run before must not pass for this run's.
        for (ext in listOf("pdf", "synctex.gz", "log")) File(out, "$stem.$ext").delete()
        // \include of a file in a sub-folder writes its .aux there, under out.
        source.walkTopDown().filter { it.isDirectory }.forEach { File(out, it.relativeTo(source).path).mkdirs() }

        // -g: with those outputs gone, latexmk must run again even on unchanged sources (it
        // would otherwise find nothing to do, or refuse over the last run's errors).
        val process = ProcessBuilder(
            "latexmk", "-norc", "-g", flag, "-outdir=${out.absolutePath}",
            "-synctex=1", "-interaction=nonstopmode", "-file-line-error", main,
        ).directory(source).redirectErrorStream(true).redirectOutput(File(out, ".latexmk.txt")).also {
            // Unwrapped log lines, so file:line: messages and page counts read whole.
            it.environment()["max_print_line"] = "10000"
            it.environment()["error_line"] = "254"
            it.environment()["half_error_line"] = "238"
        }.start()
        val finished = process.waitFor(limitSeconds.toLong(), TimeUnit.SECONDS)
        if (!finished) {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly().waitFor()
        }

        val logFile = File(out, "$stem.log").takeIf { it.isFile }
        val log = logFile?.readText(Charsets.ISO_8859_1).orEmpty()
        val errors = if (logFile != null) errorsOf(log) else listOf(Issue(null, null, "The engine wrote no log"))
        val logCopy = logFile?.copyTo(File(result, "output.log"), overwrite = true)
        if (!finished) {
            return Outcome(Status.TIMEOUT, errors, 0, 0, null, ms(), null, null, logCopy)
        }
        val pdf = File(out, "$stem.pdf").takeIf { it.isFile && it.length() > 0 }
            ?.copyTo(File(result, "output.pdf"), overwrite = true)
        val synctex = File(out, "$stem.synctex.gz").takeIf { pdf != null && it.isFile }?.let {
            File(result, "output.synctex.gz").apply { writeBytes(projectSyncTeX(it.readBytes())) }
        }
        val status = when {
            pdf == null -> Status.FAILURE
            errors.isNotEmpty() -> Status.PARTIAL
            else -> Status.SUCCESS
        }
        return Outcome(
            status, errors,
            warnings = log.lineSequence().count { "Warning:" in it || it.startsWith("pdfTeX warning") },
            missingChars = log.lineSequence().count { it.startsWith("Missing character:") },
            pages = if (pdf != null) PAGES.find(log)?.groupValues?.get(1)?.toInt() else null,
            runMs = ms(), pdf = pdf, synctex = synctex, log = logCopy,
        )
    }

    /**
     * Errors as TeX logs them with -file-line-error (`./sec/a.tex:2: Undefined control
     * sequence.`), and the `! …` errors raised where no file is open, whose line is the
     * following `l.<n>`.
     */
    private fun errorsOf(log: String): List<Issue> {
        val lines = log.lines()
        val issues = mutableListOf<Issue>()
        for ((i, line) in lines.withIndex()) {
            val m = FILE_LINE.matchEntire(line)
            if (m != null) {
                val file = projectPath(m.groupValues[1])
                issues += Issue(file, m.groupValues[2].toInt().takeIf { file != null }, m.groupValues[3].trim())
            } else if (line.startsWith("! ")) {
                val at = lines.subList(i + 1, minOf(lines.size, i + 12))
                    .firstNotNullOfOrNull { LINE_AT.find(it)?.groupValues?.get(1)?.toInt() }
                issues += Issue(null, at, line.removePrefix("! ").trim())
            }
        }
        return issues
    }

    /** A path TeX printed → relative to the project, or null for a file outside it. */
    private fun projectPath(path: String): String? {
        val relative = when {
            path.startsWith("./") -> path
            else -> prefixes().firstOrNull { path.startsWith(it) }?.let { path.removePrefix(it) } ?: return null
        }
        return relative.split('/').filter { it.isNotEmpty() && it != "." }.joinToString("/").ifEmpty { null }
    }

    private fun prefixes(): List<String> =
        listOf(source.absolutePath, source.canonicalPath).distinct().map { it.trimEnd('/') + "/" }

    /** The SyncTeX data with every input inside the project named `/project/<path>`. */
    private fun projectSyncTeX(gz: ByteArray): ByteArray {
        val text = GZIPInputStream(gz.inputStream()).use { it.readBytes() }.toString(Charsets.ISO_8859_1)
        val prefixes = prefixes()
        val rewritten = text.split('\n').joinToString("\n") { line ->
            if (!line.startsWith("Input:")) return@joinToString line
            val colon = line.indexOf(':', 6)
            val path = if (colon > 0) line.substring(colon + 1) else return@joinToString line
            val inside = prefixes.firstOrNull { path.startsWith(it) } ?: return@joinToString line
            line.substring(0, colon + 1) + "/project/" + path.removePrefix(inside)
        }
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(rewritten.toByteArray(Charsets.ISO_8859_1)) }
        return bytes.toByteArray()
    }

    private fun onPath(program: String): Boolean =
        System.getenv("PATH").orEmpty().split(File.pathSeparator).any { File(it, program).canExecute() }

    private companion object {
        /** The engines the service runs, each with its latexmk switch. */
        val ENGINES = mapOf("pdflatex" to "-pdf", "xelatex" to "-xelatex", "lualatex" to "-lualatex")
        val FILE_LINE = Regex("""^(\.?/[^:]*):(\d+): (.*)$""")
        val LINE_AT = Regex("""^l\.(\d+)""")
        val PAGES = Regex("""Output written on .* \((\d+) pages?, \d+ bytes\)""")
    }
}
