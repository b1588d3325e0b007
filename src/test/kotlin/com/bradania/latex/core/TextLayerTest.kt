/*
 * Tests the text tools that work on LaTeX sources without compiling them. These are the indexer's
 * outline, labels, macros and citations across an \input, project-wide search and replace,
 * completion, and SyncTeX lookups. They also include three-way line merge, highlighting spans and
 * spell-check word extraction. The shared fixture is a two-file project with a .bib, held in a map
 * that the indexer reads through a lookup function.
 */
package com.bradania.latex.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TextLayerTest {

    private val main = """
        \documentclass{article}
        \newcommand{\vect}[1]{\mathbf{#1}}
        \begin{document}
        \section{Introduction}\label{sec:intro}
        See \ref{sec:method} and \cite{knuth84}.
        \input{method}
        \end{document}
    """.trimIndent()

    private val method = """
        \section{Method}\label{sec:method}
        \begin{equation}
          E = mc^2 \label{eq:energy}
        \end{equation}
        \begin{figure}\caption{A plot}\label{fig:plot}\end{figure}
    """.trimIndent()

    private val bib = """
        @book{knuth84, author = {Donald Knuth}, title = {The TeXbook}, year = {1984}}
        @article{lamport94, author = {Leslie Lamport}, title = {LaTeX}, year = {1994}}
    """.trimIndent()

    /**
     * The indexer sees only this map. main.tex is the root, and method.tex is reached through
     * \input{method}, which has no extension.
     */
    private val files = mapOf("main.tex" to main, "method.tex" to method, "refs.bib" to bib)

    private fun index() = ProjectIndexer().index(files.keys.toList(), "main.tex") { files[it] }

    @Test
    fun `outline labels and definitions of a two-file project`() {
        val index = index()
        // With equations filtered out, what is left is both sections in order and then the
        // figure's caption "A plot".
        assertEquals(listOf("Introduction", "Method", "A plot"), index.outline.filter { it.kind != OutlineItem.Kind.EQUATION }.map { it.title })
        // Each heading keeps its own file, so the outline follows the \input into method.tex.
        assertEquals(listOf("main.tex", "method.tex"), index.outline.filter { it.kind.heading }.map { it.file })
        val labels = index.labels.associateBy { it.name }
        assertEquals(OutlineItem.Kind.SECTION, labels.getValue("sec:intro").kind)
        assertEquals(OutlineItem.Kind.EQUATION, labels.getValue("eq:energy").kind)
        // The equation label's context is the equation's line with the \label removed and the
        // spaces trimmed.
        assertEquals("E = mc^2", labels.getValue("eq:energy").context)
        assertEquals(OutlineItem.Kind.FIGURE, labels.getValue("fig:plot").kind)
        assertEquals(listOf("vect" to 1), index.commands.map { it.name to it.arguments })
        // Only keys the text cites appear: knuth84, not lamport94 from the .bib.
        assertEquals(listOf("knuth84"), index.citations)
    }

    @Test
    fun `search and replace across files`() {
        val all = files.toList()
        fun count(o: ProjectSearch.Options) = ProjectSearch.findAll(all, o).matches.size
        // By default the search ignores case, finding "section" once in each file's \section
        // command, so 2.
        assertEquals(2, count(ProjectSearch.Options("section")))
        assertEquals(0, count(ProjectSearch.Options("SECTION", caseSensitive = true)))
        // sec:\w+ matches sec:intro and the \ref sec:method in main.tex, plus the label in
        // method.tex, for a total of 3.
        assertEquals(3, count(ProjectSearch.Options("sec:\\w+", regex = true)))
        // Whole word and case together leave only \section{Method}; "\input{method}" and
        // "sec:method" do not count.
        assertEquals(1, count(ProjectSearch.Options("Method", wholeWord = true, caseSensitive = true)))
        // The first match of (\w+)\} in method.tex is "Method}", so "[$1]}" turns it into
        // \section{[Method]}, where $1 is the captured word.
        val hit = ProjectSearch.find("method.tex", method, ProjectSearch.Options("(\\w+)\\}", regex = true)).first()
        val one = ProjectSearch.replaceOne(method, hit, ProjectSearch.Options("(\\w+)\\}", regex = true), "[$1]}")
        assertTrue(one!!.startsWith("\\section{[Method]}"))
        // replaceAll returns the new text and a count: main.tex holds "sec:" twice, once in the
        // \label and once in the \ref.
        val (replaced, n) = ProjectSearch.replaceAll(main, ProjectSearch.Options("sec:", caseSensitive = true), "s:")
        assertEquals(2, n)
        assertTrue("\\ref{s:method}" in replaced)
        // Once the text at the match has changed, replaceOne returns null instead of replacing
        // something else.
        assertNull(ProjectSearch.replaceOne(method.replace("section", "part"), hit, ProjectSearch.Options("(\\w+)\\}", regex = true), "x"))
    }

    @Test
    fun `completion offers labels and citation keys from the index`() {
        val index = index()
        val text = "\\ref{sec:m} \\cite{lam"
        // Offset 10 falls right after "sec:m", before its closing brace, so the context is a
        // label, and sec:method is the only label starting with it.
        val ref = Completion.context(text, 10)!!
        assertEquals(Completion.Kind.LABEL, ref.kind)
        assertEquals(listOf("sec:method"), Completion.suggestions(ref, text, index).map { it.label })
        val cite = Completion.context(text, text.length)!!
        assertEquals(Completion.Kind.CITATION, cite.kind)
        val keys = Completion.suggestions(cite, text, index)
        assertEquals(listOf("lamport94"), keys.map { it.label })
        // apply returns a pair whose first part is the new text, with the key completed and the
        // closing brace added.
        assertEquals("\\ref{sec:m} \\cite{lamport94}", keys.single().apply(text).first)
        // An end whose closing brace is already typed gets no second one.
        val end = "\\begin{itemize}\n\\end{it}"
        // The cursor sits before the final brace of \end{it}.
        val closing = Completion.context(end, end.length - 1)!!
        assertEquals("\\begin{itemize}\n\\end{itemize}", Completion.suggestions(closing, end, index).single().apply(end).first)
    }

    @Test
    fun `synctex forward and inverse search`() {
        // The gzipped SyncTeX file comes from test resources.
        val data = javaClass.getResourceAsStream("/synctex/main.synctex.gz")!!.readBytes()
        val sync = assertNotNull(SyncTeX.fromGzip(data))
        assertTrue(sync.inputs.values.containsAll(listOf("main.tex", "part.tex")))
        val there = assertNotNull(sync.forward("part.tex", 1))
        assertEquals(2, there.page)
        // The paragraph's two source lines share one typeset line: a click on its right half lands on line 2.
        val y = there.rect.y + 1
        assertEquals(SyncTeX.Hit("part.tex", 1), sync.wordLine(2, there.rect.x + 20, y))
        assertEquals(SyncTeX.Hit("part.tex", 2), sync.wordLine(2, 400.0, y))
        assertNull(sync.forward("other.tex", 1))
        // A line opening with \paragraph is kept, where one with \par alone moves up to the text.
        assertEquals(2, SyncTeX.editorLine(2, "Text\n\\paragraph{Intro} more"))
        assertEquals(1, SyncTeX.editorLine(2, "Text\n\\par"))
    }

    @Test
    fun `three-way line merge, clean and in conflict`() {
        val base = "a\nb\nc\n"
        val clean = TextMerge.merge(base, "A\nb\nc\n", "a\nb\nC\n")
        assertEquals("A\nb\nC\n", clean.text)
        val conflict = TextMerge.merge(base, "a\nB1\nc\n", "a\nB2\nc\n")
        assertEquals(1, conflict.conflicts)
        assertNull(conflict.text)
        val chunk = conflict.chunks.filterIsInstance<TextMerge.Chunk.Conflict>().single()
        assertEquals(Triple("b\n", "B1\n", "B2\n"), Triple(chunk.base, chunk.ours, chunk.theirs))
        assertEquals("a\nB2\nc\n", conflict.resolved(listOf(chunk.theirs)))
    }

    @Test
    fun `highlighting spans`() {
        val text = "\\begin{x} % note\n\$a\$"
        // Each span carries start and end offsets into text, which are turned back into substrings
        // here.
        val spans = LaTeXHighlighter.spans(text).map { it.kind to text.substring(it.start, it.end) }
        assertTrue(LaTeXHighlighter.Kind.COMMAND to "\\begin" in spans)
        assertTrue(LaTeXHighlighter.Kind.ENVIRONMENT to "x" in spans)
        assertTrue(LaTeXHighlighter.Kind.COMMENT to "% note" in spans)
        assertTrue(LaTeXHighlighter.Kind.MATH to "\$a\$" in spans)
    }

    @Test
    fun `spell check skips commands, math, preamble and code arguments`() {
        val text = "\\title{Grand title}\n\\begin{document}\nProse wrods \\label{keyname} \$x + yy\$ \\[ zz \\] % commentword\nand \\emph{stressed} NASA.\n\\end{document}"
        // of(text) turns each found range back into its word. \title's argument is still checked,
        // while keyname in \label, the math yy and zz, the comment and NASA are left out.
        val words = SpellCheck.words(text).map { it.of(text) }
        assertEquals(listOf("Grand", "title", "Prose", "wrods", "and", "stressed"), words)
        assertEquals(listOf("equation"), MathRegions.all("a \\begin{equation}x\\end{equation} \$y\$").mapNotNull { it.environment })
        // Offset 4 is the "b" after the closing $, so no math region is found there.
        assertNull(MathRegions.at("\$a\$ b", 4))
    }
}
