/*
 * Runs GitSync end to end against a bare JGit repository in a temporary folder. Each test seeds
 * the remote, clones one or two project folders, edits files and syncs them. It then checks the
 * returned Report, the working files and the remote's HEAD. A Report compares as outcome, received
 * paths, sent paths and conflict count. The two-folder tests depend on order: one side syncs
 * first, so the other must fetch and merge before its push can succeed.
 */
package com.bradania.latex.core.git

import com.bradania.latex.core.FolderWorkingTree
import com.bradania.latex.core.GitAuth
import com.bradania.latex.core.GitConflict
import com.bradania.latex.core.GitError
import com.bradania.latex.core.GitRepository
import com.bradania.latex.core.GitSync
import com.bradania.latex.core.GitSync.Report.Outcome
import com.bradania.latex.core.ProjectConfig
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class GitSyncTest {

    /**
     * Three one-line sections: edits to the first and last lines touch separate lines and merge,
     * while edits to the middle line collide.
     */
    private val start = "\\section{One}\n\\section{Two}\n\\section{Three}\n"

    @Test
    fun `a clone makes a project folder, and a failed one leaves none`(@TempDir root: File) {
        val remote = GitSyncTestRemote(root)
        remote.seed(mapOf("main.tex" to start, "sections/intro.tex" to "Hello\n"))

        // The clone is given account acct-1, which shows up in the repository settings below. The
        // clone also leaves a project config with a local ID and an exclude entry for the
        // per-device config file.
        val folder = remote.clone("paper")
        assertEquals(start, File(folder, "main.tex").readText())
        assertEquals("Hello\n", File(folder, "sections/intro.tex").readText())
        val repository = remote.backend.open(folder)!!
        assertEquals("master", repository.branch())
        assertEquals("acct-1", repository.setting("bradania.account"))
        assertNotNull(ProjectConfig.read(folder)?.localID)
        assertTrue("/.bradania-latex.json" in File(repository.gitDirectory, "info/exclude").readText())

        val missing = File(root, "missing")
        // Cloning from a path with no repository throws GitError, and the target folder must not
        // be left behind.
        assertFailsWith<GitError> { GitSync.clone(File(root, "none.git").path, missing, null, null, remote.backend) }
        assertFalse(missing.exists())
    }

    @Test
    fun `edits on different lines merge and are pushed`(@TempDir root: File) {
        val remote = GitSyncTestRemote(root)
        remote.seed(mapOf("main.tex" to start))
        val mine = remote.clone("mine")
        val theirs = remote.clone("theirs")
        // Theirs pushes first with a change to the last line only, and its Report lists main.tex
        // as sent.
        remote.write(theirs, "main.tex", start.replace("Three", "Third"))
        assertEquals(listOf("main.tex"), remote.sync(theirs).sent)

        remote.write(mine, "main.tex", start.replace("One", "First"))
        // Mine must fetch the other edit, merge the two one-line changes and push. So main.tex is
        // both received and sent, with no conflicts.
        val report = remote.sync(mine)
        val merged = "\\section{First}\n\\section{Two}\n\\section{Third}\n"
        assertEquals(GitSync.Report(Outcome.SYNCED, listOf("main.tex"), listOf("main.tex"), 0), report)
        assertEquals(merged, File(mine, "main.tex").readText())
        assertEquals(merged, remote.remoteText("main.tex"))

        // the other side fast-forwards to it, and then both are up to date
        assertEquals(listOf("main.tex"), remote.sync(theirs).received)
        assertEquals(merged, File(theirs, "main.tex").readText())
        assertEquals(Outcome.UP_TO_DATE, remote.sync(mine).outcome)
    }

    @Test
    fun `the same line edited on both sides is a conflict, and its answer is pushed`(@TempDir root: File) {
        val remote = GitSyncTestRemote(root)
        remote.seed(mapOf("main.tex" to start))
        val mine = remote.clone("mine")
        val theirs = remote.clone("theirs")
        remote.write(theirs, "main.tex", start.replace("Two", "Theirs"))
        remote.sync(theirs)
        remote.write(mine, "main.tex", start.replace("Two", "Mine"))

        // a cancelled sync keeps the local edit and leaves the remote as it was
        assertEquals(Outcome.CANCELLED, remote.sync(mine) { null }.outcome)
        assertEquals(start.replace("Two", "Mine"), File(mine, "main.tex").readText())
        assertEquals(start.replace("Two", "Theirs"), remote.remoteText("main.tex"))

        // Records what the resolver was shown, so the conflict's details can be checked after sync
        // returns.
        var asked = emptyList<GitConflict>()
        val report = remote.sync(mine) { conflicts ->
            asked = conflicts
            // The resolver answers with whole file contents keyed by path, and that content is
            // written locally and pushed.
            mapOf("main.tex" to start.replace("Two", "Both").toByteArray())
        }
        val conflict = asked.single()
        assertEquals("main.tex", conflict.path)
        // The colliding middle line makes one conflicting region in the text. The ours and theirs
        // fields carry the two whole sides as bytes.
        assertEquals(1, conflict.text!!.conflicts)
        assertEquals(start.replace("Two", "Mine"), conflict.ours!!.decodeToString())
        assertEquals(start.replace("Two", "Theirs"), conflict.theirs!!.decodeToString())
        assertEquals(Outcome.SYNCED, report.outcome)
        // The resolved conflict is counted in the Report, yet the outcome is still SYNCED.
        assertEquals(1, report.conflicts)
        assertEquals(start.replace("Two", "Both"), File(mine, "main.tex").readText())
        assertEquals(start.replace("Two", "Both"), remote.remoteText("main.tex"))
    }

    @Test
    fun `the managed bib is left to its manager, never merged as text`(@TempDir root: File) {
        val remote = GitSyncTestRemote(root)
        val bib = "@article{ada1843,\n  title = {Notes},\n}\n"
        remote.seed(mapOf("main.tex" to start, "bradania.bib" to bib))
        val mine = remote.clone("mine")
        val theirs = remote.clone("theirs")
        remote.write(theirs, "bradania.bib", bib.replace("Notes", "Sketch"))
        remote.sync(theirs)
        remote.write(mine, "bradania.bib", bib.replace("Notes", "Notes on the Engine"))

        // the same line changed on both sides asks nothing: this device's copy stands and is sent
        val report = remote.sync(mine, managedBib = "bradania.bib")
        // Nothing is received, because the incoming bib change is not taken. The local copy is
        // sent instead.
        assertEquals(GitSync.Report(Outcome.SYNCED, emptyList(), listOf("bradania.bib"), 0), report)
        assertEquals(bib.replace("Notes", "Notes on the Engine"), remote.remoteText("bradania.bib"))
    }

    @Test
    fun `device files are kept out by the exclude and ignore rules`(@TempDir root: File) {
        val remote = GitSyncTestRemote(root)
        remote.seed(mapOf("main.tex" to start))
        val mine = remote.clone("mine")
        remote.write(mine, ".bradania-latex/notes.json", "{}")
        val repository = remote.backend.open(mine)!!
        // The file under the per-device folder is already hidden by the exclude entries written at
        // clone, so nothing counts as changed. The preview still offers a .gitignore, because none
        // is committed.
        assertEquals(emptySet(), repository.changedPaths())
        val preview = GitSync(repository, FolderWorkingTree(mine), null).preview()
        assertTrue(preview.offersGitignore)
        assertEquals(emptyList(), preview.changes)

        remote.write(mine, "main.tex", start + "\\section{Four}\n")
        // With addGitignore the sync also commits a .gitignore carrying the same two rules, sent
        // along with main.tex. The device files never reach the remote.
        val report = remote.sync(mine, addGitignore = true)
        assertEquals(listOf(".gitignore", "main.tex"), report.sent)
        assertTrue(remote.remoteText(".gitignore")!!.contains("/.bradania-latex.json\n/.bradania-latex/\n"))
        assertNull(remote.remoteText(".bradania-latex.json"))
        assertNull(remote.remoteText(".bradania-latex/notes.json"))
        // Once a .gitignore with those rules is committed, the preview stops offering one.
        assertFalse(GitSync(repository, FolderWorkingTree(mine), null).preview().offersGitignore)
    }

    /** A repository whose pushes are each preceded by [race]: the remote moves on just before. */
    private class Racing(val inner: GitRepository, val race: () -> Unit) : GitRepository by inner {
        /**
         * Only push is overridden. Every other GitRepository call goes straight to inner through
         * delegation.
         */
        override fun push(auth: GitAuth?) {
            race()
            inner.push(auth)
        }
    }

    @Test
    fun `a push the remote outran is fetched and merged again, up to the attempts`(@TempDir root: File) {
        val remote = GitSyncTestRemote(root)
        remote.seed(mapOf("main.tex" to start, "notes.tex" to "0\n"))
        val mine = remote.clone("mine")
        val theirs = remote.clone("theirs")
        // Counts every push attempted through both wrappers below, across the two halves of the
        // test.
        var races = 0
        val racing = Racing(remote.backend.open(mine)!!) {
            // Only the first push is raced: theirs pushes a notes.tex change, so mine's push is
            // rejected. Mine then fetches, merges and pushes again, which succeeds, leaving races
            // at 2.
            if (races++ == 0) {
                remote.write(theirs, "notes.tex", "1\n")
                remote.sync(theirs)
            }
        }
        remote.write(mine, "main.tex", start.replace("One", "First"))
        val report = remote.sync(mine, repository = racing)
        assertEquals(2, races)
        // The notes.tex change arrives through the retried merge and main.tex is sent. There is no
        // conflict, because the two sides changed different files.
        assertEquals(GitSync.Report(Outcome.SYNCED, listOf("notes.tex"), listOf("main.tex"), 0), report)
        assertEquals(start.replace("One", "First"), remote.remoteText("main.tex"))
        assertEquals("1\n", remote.remoteText("notes.tex"))

        // This wrapper moves the remote before every push, so every attempt is rejected. After
        // GitSync.ATTEMPTS tries, sync throws Rejected, and races ends at the earlier 2 plus
        // ATTEMPTS.
        val always = Racing(remote.backend.open(mine)!!) {
            remote.write(theirs, "notes.tex", "${++races}\n")
            remote.sync(theirs)
        }
        remote.write(mine, "main.tex", start.replace("Two", "Second"))
        assertFailsWith<GitError.Rejected> { remote.sync(mine, repository = always) }
        assertEquals(2 + GitSync.ATTEMPTS, races)
    }
}
