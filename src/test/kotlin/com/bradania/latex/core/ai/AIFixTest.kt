/*
 * Tests the AI fix round trip against one short main.tex whose third line opens an inline formula
 * and never closes it. AIFix.request builds the prompt and keeps part of the log, and AIFix.answer
 * reads the model's reply. AIFix.suggestion checks that reply against the request and the current
 * sources, and AIFix.changes with AIFix.apply turn it into edited text plus an undo. AIFix.undoing
 * finds the undo's text again in a later version of the file. Each test builds its own file map,
 * so one test's edits never reach the other.
 */
package com.bradania.latex.core.ai

import com.bradania.latex.core.AIFix
import com.bradania.latex.core.CompileIssue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AIFixTest {

    private val main = "\\documentclass{article}\n\\begin{document}\nHello \$x^2\n\\end{document}\n"
    private val issue = CompileIssue("main.tex", 3, "Missing \$ inserted.")
    /**
     * A TeX error block ends at its "l.3" line, and a blank line follows before an unrelated
     * error; the request is expected to keep only those first four lines.
     */
    private val log = "! Missing \$ inserted.\n<inserted text>\n\$\nl.3 Hello \$x^2\n\n./main.tex:9: Undefined control sequence.\n"

    /**
     * Every request uses the same issue and log over whatever files a test passes, so a test can
     * change the sources and keep the question.
     */
    private fun request(files: Map<String, String>) =
        AIFix.request(issue, files.keys, files::get, "main.tex", null, log, "en")

    /**
     * The reply has prose before the JSON and names the file as "./main.tex". Its replacement
     * carries the "3\t" prefix the request shows, and its packages mix a duplicate, a non-name and
     * a number. The ${'$'} writes a literal dollar inside the raw string.
     */
    private val reply = """
        Here is the fix:
        {"explanation": "The inline formula is never closed.",
         "patch": {"file": "./main.tex", "startLine": 3, "endLine": 3, "replacement": "3\tHello ${'$'}x^2${'$'}\n"},
         "packages": ["amsmath", "not a package", "amsmath", 7]}
    """.trimIndent()

    @Test
    fun `a fix reply's line patch and package apply to the source and undo`() {
        // This is a var because the map is later replaced with the edited text, so undoing reads
        // the file as it is then.
        var files = mapOf("main.tex" to main)
        val request = request(files)
        // The request shows source lines numbered with a tab, and it includes the preamble as well
        // as the failing line.
        assertTrue("3\tHello \$x^2" in request.user)
        assertTrue("\\documentclass{article}" in request.user)
        assertEquals(listOf("! Missing \$ inserted.", "<inserted text>", "\$", "l.3 Hello \$x^2"), request.log)
        assertEquals("automatic", request.engine)

        // The "3\t" prefix is stripped, and original holds the line now in the file. Of the four
        // package entries only one amsmath survives.
        val suggestion = AIFix.suggestion(AIFix.answer(reply)!!, request, files::get)
        assertEquals("The inline formula is never closed.", suggestion.explanation)
        assertEquals(listOf("Hello \$x^2"), suggestion.patch!!.original)
        assertEquals(listOf("Hello \$x^2\$"), suggestion.patch.replacement)
        assertEquals(listOf("amsmath"), suggestion.packages)

        val changes = AIFix.changes(suggestion, files::get)!!
        // apply returns the fixed text together with an undo. The package line is placed after
        // \documentclass and before \begin{document}.
        val (fixed, undo) = AIFix.apply(changes, main)!!
        assertEquals("\\documentclass{article}\n\\usepackage{amsmath}\n\\begin{document}\nHello \$x^2\$\n\\end{document}\n", fixed)

        // The person typed above the fix in the meantime: the undo finds its text where it is now.
        val edited = "% note\n$fixed"
        files = mapOf("main.tex" to edited)
        // The note shifts every line down by one, yet the undo still applies and the note is kept.
        val back = AIFix.undoing(undo, files::get)!!
        assertEquals("% note\n$main", AIFix.apply(back, edited)!!.first)
    }

    @Test
    fun `patches outside the lines shown, loaded packages and moved lines are handled`() {
        val files = mapOf("main.tex" to main)
        val request = request(files)

        // A patch to lines the model was not shown, or to another file, is dropped; the
        // explanation stays.
        val outside = AIFix.Answer("x", AIFix.Answer.Patch("main.tex", 3, 9, "y"), listOf("article"))
        assertNull(AIFix.suggestion(outside, request, files::get).patch)
        val elsewhere = AIFix.Answer("x", AIFix.Answer.Patch("other.tex", 3, 3, "y"))
        assertNull(AIFix.suggestion(elsewhere, request, files::get).patch)

        // A package the preamble already loads is not offered again.
        val loaded = mapOf("main.tex" to main.replace("\\begin{document}", "\\usepackage{amsmath}\n\\begin{document}"))
        assertEquals(emptyList(), AIFix.suggestion(AIFix.answer(reply)!!, request(loaded), loaded::get).packages)

        // Lines that moved since the request are found again as a unique whole-line match, and an
        // ambiguous one is refused.
        val suggestion = AIFix.suggestion(AIFix.answer(reply)!!, request, files::get)
        val moved = mapOf("main.tex" to main.replace("\\begin{document}\n", "\\begin{document}\nIntro.\n"))
        val (fixed, _) = AIFix.apply(AIFix.changes(suggestion, moved::get)!!, moved.getValue("main.tex"))!!
        assertTrue("Intro.\nHello \$x^2\$\n" in fixed)
        // This adds a second identical Hello line and also shifts the first, so two lines match.
        val twice = mapOf("main.tex" to main.replace("\\end{document}", "Hello \$x^2\n\\end{document}").replace("\\begin{document}\n", "\\begin{document}\nIntro.\n"))
        assertNull(AIFix.changes(suggestion, twice::get))

        // Plain text is an explanation; broken JSON or a code block is nothing.
        assertEquals("Close the brace.", AIFix.answer("Close the brace.")?.explanation)
        assertNull(AIFix.answer("{\"explanation\": "))
        assertNull(AIFix.answer("```latex\n\\foo\n```"))
        // An answer that carries only packages, with no explanation, is still an answer.
        assertNotNull(AIFix.answer("{\"packages\": [\"siunitx\"]}"))
    }
}
