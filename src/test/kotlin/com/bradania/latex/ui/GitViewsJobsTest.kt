package com.bradania.latex.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.FolderWorkingTree
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitAuth
import com.bradania.latex.core.GitError
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.GitSignature
import com.bradania.latex.core.GitSync
import com.bradania.latex.core.JGitBackend
import com.bradania.latex.core.Project
import com.bradania.latex.core.TextMerge
import com.bradania.latex.core.git.TrustStoreConnections
import com.bradania.latex.stubs.AccountApi
import com.bradania.latex.stubs.CompileTokens
import com.bradania.latex.stubs.githost.GitHostStandIn
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.transport.HttpTransport
import org.eclipse.jgit.transport.http.HttpConnectionFactory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The Git views' jobs through the models they drive (the accounts model, the import action, a
 * project's Git model and the sync it runs), against the Git host stand-in over HTTPS.
 */
class GitViewsJobsTest {
    @TempDir lateinit var home: File

    private val token = "s3cret-token"
    private lateinit var host: GitHostStandIn
    private lateinit var api: AccountApi
    private lateinit var connections: HttpConnectionFactory
    /**
     * SupervisorJob keeps one failed push from cancelling the other jobs on this scope; stop()
     * cancels the scope so no sync outlives its test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy because api is only assigned in start(). Every model() shares this platform under
     * home/app, which is how a second model sees accounts the first one saved.
     */
    private val platform by lazy { AppModelTestPlatform(File(home, "app"), api.url) }

    @BeforeEach
    fun start() {
        host = GitHostStandIn(File(home, "host"), token).start()
        connections = HttpTransport.getConnectionFactory()
        HttpTransport.setConnectionFactory(TrustStoreConnections(host.trustStore))
        api = AccountApi(emptyList(), CompileTokens()).start()
    }

    @AfterEach
    fun stop() {
        scope.cancel()
        HttpTransport.setConnectionFactory(connections)
        host.close()
        api.stop()
    }

    private fun model() = AppModel(platform, checkUpdates = false)

    /** A repository on the host holding main.tex with [text], and its remote. */
    private fun repository(name: String, text: String): GitRemote {
        host.create(name)
        val remote = GitRemote.parse("${host.url}/$name.git")!!
        val seed = File(home, "seed-$name").apply { mkdirs() }
        File(seed, "main.tex").writeText(text)
        // The seed folder is bound to the remote without an account, and the first run commits
        // main.tex as "Start" under Bo's signature, authenticating as "git" with the host's token.
        GitSync.connect(seed, remote.url, null, JGitBackend())
        runBlocking { other(seed).run("Start", GitSignature("Bo", "bo@example.org"), GitAuth("git", token), false) { null } }
        return remote
    }

    /** Another machine's copy of [remote]: cloned, edited by [change], synced. */
    private fun elsewhere(remote: GitRemote, folder: String, change: (File) -> Unit) {
        val dir = File(home, folder)
        // Clones only the first time a folder name is used, so repeated calls with the same name
        // build on that checkout and its earlier changes.
        if (!dir.exists()) GitSync.clone(remote.url, dir, GitAuth("git", token), null, JGitBackend())
        change(dir)
        runBlocking { other(dir).run("Elsewhere", GitSignature("Bo", "bo@example.org"), GitAuth("git", token), false) { null } }
    }

    private fun other(dir: File) = GitSync(JGitBackend().open(dir)!!, FolderWorkingTree(dir), null)

    /** Adds a token account the way the account dialog's Save does. */
    private fun addAccount(model: AppModel, server: String): GitAccount {
        // The spaces around server and token copy typed input, which the dialog trims before it
        // saves.
        val account = GitAccount.create(
            host = GitHost.OTHER, server = " $server ".trim(), username = "ada",
            authorName = "Ada", authorEmail = "ada@example.org",
        )
        model.git.save(account, " $token ".trim())
        return account
    }

    /** Clones [remote] into a new library project the way the import dialog's Import does. */
    private fun import(model: AppModel, remote: GitRemote, account: GitAccount, name: String = ""): Project {
        var opened: Project? = null
        var dismissed = false
        // The action is invoked as a function. The first callback marks the dialog dismissed, the
        // second receives the opened project, and the state holds the name field. With an empty
        // name the folder takes the repository's last segment, so ada/paper becomes paper.
        runBlocking { GitImportAction(model, remote, account, { dismissed = true }, { opened = it }, mutableStateOf(name))() }
        assertTrue(dismissed)
        return assertNotNull(opened)
    }

    /**
     * Every session shares home/cache and the class scope, which scope.cancel() ends in stop().
     */
    private fun session(model: AppModel, project: Project) =
        ProjectSession(project, File(home, "cache"), scope, model.texts, model.history)


    @Test
    fun `a token account is added, kept for the next start, and signs in with its token`() {
        val model = model()
        val account = addAccount(model, "127.0.0.1")

        // A fresh AppModel on the same platform acts as the next start, so the account and its
        // token have to come back from what the first model stored.
        val again = model()
        assertEquals(listOf(account), again.git.accountsFor("127.0.0.1"))
        // The auth pairs the account's username "ada" with the saved token, unlike the "git" user
        // the seeding uses.
        assertEquals(GitAuth("ada", token), runBlocking { again.git.auth(account) })
        assertEquals(GitSignature("Ada", "ada@example.org"), account.signature)
    }

    @Test
    fun `a repository is cloned into a new project that the library lists`() {
        val remote = repository("ada/paper", "One\n")
        val model = model()
        val account = addAccount(model, remote.server)

        val project = import(model, remote, account)

        assertEquals(File(platform.projectsRoot, "paper").canonicalFile, project.dir.canonicalFile)
        assertEquals("One\n", File(project.dir, "main.tex").readText())
        assertTrue(model.projects.any { it.dir.canonicalFile == project.dir.canonicalFile })
        // The project's Git model sees the remote and the account recorded at the clone.
        val git = GitProjectModel(project.dir)
        assertEquals(remote, git.remote)
        assertEquals(account, git.account(model.git))
    }

    @Test
    fun `a local edit and a remote edit are synced both ways`() {
        val remote = repository("ada/paper", "One\nTwo\n")
        val model = model()
        val account = addAccount(model, remote.server)
        val project = import(model, remote, account)
        val session = session(model, project)
        val git = GitProjectModel(project.dir)

        session.edit(TextFieldValue("One\nTwo\nThree\n"))
        runBlocking { git.push(model, session, account, git.remote!!, "Add three", false, null) }
        // One local commit and nothing new on the remote gives 1 sent, 0 received.
        assertEquals("Synced: 1 sent, 0 received.", git.status)
        elsewhere(remote, "theirs") { assertEquals("One\nTwo\nThree\n", File(it, "main.tex").readText()) }

        // The "theirs" folder already holds the pushed "Three" line, so this remote commit
        // prepends "Zero" and the next push reports 0 sent, 1 received.
        elsewhere(remote, "theirs") { File(it, "main.tex").writeText("Zero\nOne\nTwo\nThree\n") }
        runBlocking { git.push(model, session, account, git.remote!!, "", false, null) }
        assertEquals("Synced: 0 sent, 1 received.", git.status)
        // The open file shows what came in.
        assertEquals("Zero\nOne\nTwo\nThree\n", session.editor.text)
    }

    @Test
    fun `a conflict is listed and settled through the conflicts dialog's answer`() {
        val remote = repository("ada/paper", "Title\nBody\n")
        val model = model()
        val account = addAccount(model, remote.server)
        val project = import(model, remote, account)
        val session = session(model, project)
        val git = GitProjectModel(project.dir)
        elsewhere(remote, "theirs") { File(it, "main.tex").writeText("Their title\nBody\n") }
        session.edit(TextFieldValue("My title\nBody\n"))

        // push does not return until the listed conflicts are answered, so it runs on the IO scope
        // while this thread waits for git.conflicts and then answers.
        val sync = scope.async { git.push(model, session, account, git.remote!!, "Mine", false, null) }
        eventually { git.conflicts != null }
        val conflict = git.conflicts!!.single()
        assertEquals("main.tex", conflict.path)
        val merge = assertNotNull(conflict.text)
        val chunk = merge.chunks.filterIsInstance<TextMerge.Chunk.Conflict>().single()
        assertEquals("My title\n" to "Their title\n", chunk.ours to chunk.theirs)
        // What the dialog hands back once both sides of the region are chosen.
        git.answer(mapOf("main.tex" to merge.resolved(listOf(chunk.ours + chunk.theirs)).toByteArray()))
        runBlocking { sync.await() }

        assertNull(git.conflicts)
        assertFalse(git.working)
        assertEquals("My title\nTheir title\nBody\n", session.editor.text)
        elsewhere(remote, "check") { assertEquals("My title\nTheir title\nBody\n", File(it, "main.tex").readText()) }
    }

    @Test
    fun `a cancelled merge keeps the remote's side out, a deleting answer deletes the file, failures are worded`() {
        val remote = repository("ada/paper", "Title\nBody\n")
        val model = model()
        // t holds the texts that the status and the failure wordings are compared against.
        val t = model.texts
        val account = addAccount(model, remote.server)
        val project = import(model, remote, account)
        val session = session(model, project)
        val git = GitProjectModel(project.dir)

        // Cancel answers null: the sync stops and nothing of theirs is written.
        elsewhere(remote, "theirs") { File(it, "main.tex").writeText("Their title\nBody\n") }
        session.edit(TextFieldValue("My title\nBody\n"))
        val cancelled = scope.async { git.push(model, session, account, git.remote!!, "", false, null) }
        eventually { git.conflicts != null }
        // A null answer cancels: status becomes gitCancelled, and main.tex keeps only this side's
        // edit.
        git.answer(null)
        runBlocking { cancelled.await() }
        assertEquals(t.gitCancelled, git.status)
        assertEquals("My title\nBody\n", File(project.dir, "main.tex").readText())

        // The remote deleted the file this side edited: keeping their side deletes it here too.
        elsewhere(remote, "theirs") { File(it, "main.tex").delete() }
        session.edit(TextFieldValue("My title\nBody\nMore\n"))
        val deleting = scope.async { git.push(model, session, account, git.remote!!, "", false, null) }
        eventually { git.conflicts != null }
        val conflict = git.conflicts!!.single()
        assertNull(conflict.text)
        assertNull(conflict.theirs)
        git.answer(mapOf(conflict.path to conflict.theirs))
        runBlocking { deleting.await() }
        assertFalse(File(project.dir, "main.tex").exists())

        // A refused token and a missing repository get their own wording; a failed import leaves
        // the dialog open and no folder behind.
        val problem = mutableStateOf<String?>(null)
        // Saving "wrong" replaces the stored token, so the next push fails with
        // GitError.Authentication, and GitSyncFailure turns that into gitAuthFailed in problem.
        model.git.save(account, "wrong")
        val refused = assertFailsWith<GitError.Authentication> {
            runBlocking { git.push(model, session, account, git.remote!!, "", false, null) }
        }
        GitSyncFailure(t, remote, problem)(refused)
        assertEquals(t.gitAuthFailed, problem.value)

        // The real token goes back first, so the import below fails on the missing repository
        // rather than on authentication.
        model.git.save(account, token)
        val missing = GitRemote.parse("${host.url}/ada/none.git")!!
        var dismissed = false
        val notFound = assertFailsWith<GitError.NotFound> {
            runBlocking { GitImportAction(model, missing, account, { dismissed = true }, {}, mutableStateOf(""))() }
        }
        GitImportFailure(t, missing, problem)(notFound)
        assertEquals(t.gitNotFound, problem.value)
        // A failed import never calls the dismiss callback, which leaves the dialog open.
        assertFalse(dismissed)
        // Nothing is left under the projects root for the repository that was not found.
        assertFalse(File(platform.projectsRoot, "none").exists())
    }
}
