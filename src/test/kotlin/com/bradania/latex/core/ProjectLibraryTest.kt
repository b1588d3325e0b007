/*
 * Tests how ProjectLibrary makes projects under a temporary root: from an uploaded zip, from a
 * bundled template, and from the sample paper. Project names are made unique and usable as folder
 * names. tree lists a project's files as relative paths, which every test compares against
 * expected lists.
 */
package com.bradania.latex.core

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ProjectLibraryTest {
    @TempDir lateinit var root: File

    /**
     * Bundled templates and sample files are looked up through the test class loader.
     */
    private val bundled = SamplePaper.classpath(ProjectLibraryTest::class.java.classLoader)

    private fun tree(project: Project): List<String> = ProjectSnapshot.paths(project.dir, null)

    @Test
    fun `a zip import makes a project`() {
        val library = ProjectLibrary(root)
        val zip = ZipIO.write(
            listOf(
                ZipIO.Entry("paper/main.tex", "\\documentclass{article}".toByteArray()),
                ZipIO.Entry("paper/fig/a.png", byteArrayOf(1, 2)),
            ),
        )
        // The shared top folder "paper/" is stripped from every entry, and the project name is the
        // zip name without ".zip".
        val project = library.importZip("paper.zip", zip)
        assertEquals("paper", project.name)
        assertEquals(listOf("fig/a.png", "main.tex"), tree(project))

        // Without one shared folder the paths stay as they are, and a second import gets a fresh folder.
        val flat = library.importZip("paper.zip", ZipIO.write(listOf(ZipIO.Entry("main.tex", ByteArray(0)), ZipIO.Entry("__MACOSX/._main.tex", ByteArray(0)))))
        assertEquals("paper 2", flat.name)
        assertEquals(listOf("main.tex"), tree(flat))
        assertEquals(listOf("paper", "paper 2"), library.projects().map { it.name }.sorted())

        // An entry climbing out with "../" makes the import throw UnsafePath rather than write
        // outside the project.
        assertFailsWith<ZipIO.UnsafePath> { library.importZip("bad", ZipIO.write(listOf(ZipIO.Entry("../escape.tex", ByteArray(0))))) }
        assertTrue(library.delete(project))
        assertEquals(listOf("paper 2"), library.projects().map { it.name })
    }

    @Test
    fun `a bundled template makes a project`() {
        val template = ProjectTemplates.load(bundled).single { it.id == "article" }
        assertEquals("main.tex", template.main)
        assertEquals("article", template.documentClass)
        assertEquals("Article", ProjectTemplates.pick(template.names, AppLanguage.JA))

        // The slash in "My/Paper" becomes a dash, so the name cannot make a nested folder. create
        // also writes a config naming main.tex, with a local id and a server id starting with "p".
        val project = ProjectLibrary(root).create("My/Paper", ProjectTemplates.files(template, bundled), template.main)
        assertEquals("My-Paper", project.name)
        assertEquals(listOf("main.tex"), tree(project))
        assertTrue(project.dir.resolve("main.tex").readText().startsWith("\\documentclass"))
        val config = ProjectConfig.read(project.dir)!!
        assertEquals("main.tex", config.main)
        assertTrue(config.localID != null && config.serverID.startsWith("p"))
    }

    @Test
    fun `the sample project is created`() {
        val sample = SamplePaper.load(AppLanguage.EN, bundled)
        // No copy is bundled, so the built-in paper is used.
        assertNull(sample.folder)
        val project = ProjectLibrary(root).createSample("Sample", sample)
        assertEquals(listOf("main.tex", "refs.bib", "sections/method.tex"), tree(project))
        assertEquals("main.tex", ProjectConfig.read(project.dir)?.main)

        // A copy that does not read completely falls back to the next.
        val partial = mapOf("sample-paper/en/main.tex" to "x".toByteArray())
        // The lookup here returns bytes for main.tex alone, and an incomplete set gives a null
        // folder. A complete English set is used even when KN is asked for, so the fallback
        // reaches "en".
        assertNull(SamplePaper.load(AppLanguage.EN) { partial[it] }.folder)
        val english = SamplePaper.FILES.associate { "sample-paper/en/$it" to it.toByteArray() }
        assertEquals("en", SamplePaper.load(AppLanguage.KN) { english[it] }.folder)
    }
}
