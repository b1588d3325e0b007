/*
 * Exercises the merge planner, working-tree path checks, engine error sorting and ignore-file
 * edits without a repository. entry stores text under a new made-up blob id, and plan gives
 * GitMerge.plan a reader over that map, so every entry a test passes must come from entry. Reusing
 * one entry in several maps is how a test says a file is unchanged on that side; each test then
 * asserts on the returned writes, conflicts, refusals, error types or added rules.
 */
package com.bradania.latex.core.git

import com.bradania.latex.core.FolderWorkingTree
import com.bradania.latex.core.GitEntry
import com.bradania.latex.core.GitError
import com.bradania.latex.core.GitMerge
import com.bradania.latex.core.GitObjectID
import com.bradania.latex.core.GitProjectFiles
import com.bradania.latex.core.gitError
import java.io.File
import java.net.UnknownHostException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.errors.NoRemoteRepositoryException
import org.eclipse.jgit.transport.URIish
import org.junit.jupiter.api.io.TempDir

class GitMergeRulesTest {

    /**
     * getValue throws for an id not stored here, so the planner can only read blobs made by entry.
     */
    private val blobs = mutableMapOf<GitObjectID, ByteArray>()

    private fun entry(text: String, kind: GitEntry.Kind = GitEntry.Kind.FILE): GitEntry {
        // The id comes from the map's size, so each call gets a new id even for equal text and
        // equal text from two calls counts as different content.
        val id = GitObjectID("blob${blobs.size}")
        blobs[id] = text.toByteArray()
        return GitEntry(id, kind)
    }

    private fun plan(base: Map<String, GitEntry>, ours: Map<String, GitEntry>, theirs: Map<String, GitEntry>) =
        GitMerge.plan(base, ours, theirs, managedBib = null, read = { blobs.getValue(it) })

    @Test
    fun `the plan takes remote-only changes, keeps ours, skips device and special files, and tells conflicts`() {
        // The same entry on every side means no change, unless a side maps the path to another
        // entry.
        val base = entry("a\n")
        val oursOnly = entry("mine\n")
        val link = entry("target", GitEntry.Kind.SYMLINK)
        val binary = entry("\u0000png")
        val plan = plan(
            base = mapOf("gone.tex" to base, "mine.tex" to base, "link" to base, "fig.png" to base),
            ours = mapOf("gone.tex" to base, "mine.tex" to oursOnly, "link" to base, "fig.png" to entry("\u0000jpg")),
            theirs = mapOf(
                "new.sh" to entry("#!/bin/sh\n", GitEntry.Kind.EXECUTABLE),
                "mine.tex" to base,
                "link" to link,
                ".bradania-latex.json" to entry("{}"),
                "fig.png" to binary,
            ),
        )
        // Traced: gone.tex is unchanged by us and absent remotely, so it is deleted; new.sh exists
        // only remotely and is written executable; mine.tex changed only on our side and is left
        // alone; link and .bradania-latex.json produce no write.
        assertEquals(
            mapOf("gone.tex" to null, "new.sh" to GitMerge.File("#!/bin/sh\n".toByteArray(), executable = true)),
            plan.writes,
        )
        val conflict = plan.conflicts.single()
        assertEquals("fig.png", conflict.path)
        // Both sides changed fig.png and the conflict carries no text for it.
        assertNull(conflict.text)
        // an answered conflict joins the writes, an unanswered one stays out
        assertEquals(GitMerge.File("png".toByteArray()), plan.writes(mapOf("fig.png" to "png".toByteArray()))["fig.png"])
        assertFalse("fig.png" in plan.writes(emptyMap()))
    }

    @Test
    fun `unsafe paths are refused before anything is written`(@TempDir root: File) {
        // Each path must throw UnsafePath: parent escape, a .git directory, a dressed-up or
        // short-name form of it, an absolute path, a backslash and an empty segment.
        for (path in listOf("../escape.tex", ".git/hooks/post-checkout", "a/.GIT. /x", "GIT~1/config", "/etc/x", "a\\b", "a//b")) {
            assertFailsWith<GitError.UnsafePath>(path) { plan(emptyMap(), emptyMap(), mapOf(path to entry("x"))) }
        }
        val tree = FolderWorkingTree(File(root, "project"))
        assertFailsWith<GitError.UnsafePath> { tree.write("../escape.tex", "x".toByteArray(), executable = false) }
        // The refused write leaves nothing outside the project folder.
        assertFalse(File(root, "escape.tex").exists())
        // exists reports false for a path that climbs out of the tree.
        assertFalse(tree.exists("../project"))
        // A dot file inside a subfolder is an allowed write.
        tree.write("sections/.gitignore", "x".toByteArray(), executable = false)
        assertTrue(tree.exists("sections/.gitignore"))
    }

    @Test
    fun `engine failures are sorted by cause`() {
        // a network failure wins even over a message naming 401
        assertIs<GitError.Offline>(gitError(TransportException("401 Unauthorized", UnknownHostException("example.org"))))
        // authentication is read before "not found"
        assertIs<GitError.Authentication>(gitError(TransportException("https://example.org/r.git: not authorized, not found")))
        assertIs<GitError.NotFound>(
            gitError(Exception("clone", NoRemoteRepositoryException(URIish("https://example.org/r.git"), "gone"))),
        )
        // a status code inside a port is no status
        assertIs<GitError.NotFound>(gitError(TransportException("https://127.0.0.1:40113/r.git: not found")))
        // An error with no recognized cause becomes Failed, keeping its message as detail.
        assertEquals("disk full", (gitError(Exception("disk full")) as GitError.Failed).detail)
    }

    @Test
    fun `device rules are added once, in any of their forms`() {
        // Gives the new file text, or null when every rule is already present.
        val added = GitProjectFiles.gitignoreAdding("*.aux".toByteArray())!!
        assertEquals(
            "*.aux\n# Bradania for LaTeX: each device's own settings and notes\n/.bradania-latex.json\n/.bradania-latex/\n",
            added,
        )
        // Feeding back the added text gives null, so the rules are never added twice.
        assertNull(GitProjectFiles.gitignoreAdding(added.toByteArray()))
        // A leading space and a missing slash on either side still count as the rules being
        // present.
        assertNull(GitProjectFiles.gitignoreAdding(" .bradania-latex.json\n.bradania-latex\n".toByteArray()))
        // a rule inside a longer pattern does not count
        assertTrue(GitProjectFiles.gitignoreAdding("build/.bradania-latex.json\n/.bradania-latex/".toByteArray())!!
            .endsWith("/.bradania-latex/\n# Bradania for LaTeX: each device's own settings and notes\n/.bradania-latex.json\n"))
    }
}
