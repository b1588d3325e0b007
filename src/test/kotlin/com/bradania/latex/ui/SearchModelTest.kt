/*
 * Tests project-wide search and replace. Each test writes a small LaTeX project into a temporary
 * folder and opens it as a ProjectSession in the test's own coroutine scope. It then drives a
 * SearchModel built on that session. The search runs after the change that starts it, so every
 * check of results first waits through `until`, which polls at 20 ms steps.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.Project
import com.bradania.latex.core.Texts
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Project-wide search and replace through SearchModel over an open ProjectSession. */
class SearchModelTest {
    @TempDir lateinit var dir: File

    /**
     * Writes each path and text pair under dir/paper, making parent folders for nested paths, and
     * keeps the cache and history beside it in the same temp folder; the receiver scope goes to
     * the session, so its coroutines run inside the test's runBlocking.
     */
    private fun CoroutineScope.open(vararg files: Pair<String, String>): ProjectSession {
        val folder = dir.resolve("paper").apply { mkdirs() }
        for ((path, text) in files) folder.resolve(path).apply { parentFile.mkdirs() }.writeText(text)
        return ProjectSession(Project(folder), dir.resolve("cache"), this, Texts.forLanguages(listOf("en")),
            HistoryStore(dir.resolve("history")))
    }

    /** Lets the model's debounced search run until [done] holds, for at most ten seconds. */
    private suspend fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) delay(20)
        // The last check makes a deadline that passed before done held fail the test instead of
        // returning quietly.
        assertTrue(done())
    }

    @Test
    fun `finds in every file, the open one as edited, and replaces one match or all`() = runBlocking<Unit> {
        val session = open(
            "main.tex" to "\\documentclass{article}\n\\begin{document}\nThe cat sat.\n\\input{more}\n\\end{document}\n",
            "more.tex" to "A cat, a Cat and a category.\n",
        )
        val search = SearchModel(session, this)
        // main.tex is the open file, which is why its match is later replaced in the editor and
        // not on disk.
        assertEquals("main.tex", session.selected)

        search.changeWholeWord(true)
        search.changeQuery("cat")
        until { search.results != null }
        val found = assertNotNull(search.results).matches
        assertEquals(listOf("main.tex" to 3, "more.tex" to 1, "more.tex" to 1), found.map { it.file to it.line })

        // One match in the open file: the editor changes, not the disk, and the hits are found again.
        search.replacement = "dog"
        search.replace(found.first())
        assertEquals("\\documentclass{article}\n\\begin{document}\nThe dog sat.\n\\input{more}\n\\end{document}\n",
            session.editor.text)
        assertTrue(session.dirty)
        // Only the two hits in more.tex are left once main.tex's is replaced.
        until { search.results?.matches?.size == 2 }

        search.changeCase(true)
        // With case respected, "Cat" drops out and only the lower-case "cat" in more.tex remains.
        until { search.results?.matches?.size == 1 }
        search.replaceAll()
        assertEquals(1, search.replaced)
        // more.tex is not open, so replaceAll writes it on disk, leaving "Cat" and "category" as
        // they were.
        assertEquals("A dog, a Cat and a category.\n", session.project.dir.resolve("more.tex").readText())
        until { search.results?.matches?.isEmpty() == true }
        // The count of replacements outlives the fresh search that found nothing.
        assertEquals(1, search.replaced)
    }

    @Test
    fun `a bad pattern is reported, and an empty query clears the results`() = runBlocking<Unit> {
        val session = open("main.tex" to "\\documentclass{article}\n\\begin{document}\nx = (a+b)\n\\end{document}\n")
        val search = SearchModel(session, this)

        search.changeRegex(true)
        // The group is never closed, so the pattern does not compile: invalid is set and no
        // results are given.
        search.changeQuery("(a+b")
        until { search.invalid != null }
        assertNull(search.results)

        search.changeQuery("\\(a\\+b\\)")
        until { search.results != null }
        assertNull(search.invalid)
        assertEquals(1, search.results?.matches?.size)

        search.changeQuery("")
        // Checked at once, without waiting: an empty query clears results and the error straight
        // away.
        assertNull(search.results)
        assertNull(search.invalid)
    }
}
