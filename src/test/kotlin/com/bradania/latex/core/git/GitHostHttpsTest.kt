/*
 * Runs a project's Git sync end to end over HTTPS against GitHostStandIn: one folder is connected,
 * another cloned, and edits travel both ways before a wrong token and an absent repository are
 * each checked for their own GitError type. onHost swaps JGit's process-wide HTTP connection
 * factory for TrustStoreConnections for the test's length and restores it in finally.
 * TrustStoreConnections takes JDK connections from JGit and configures each with trust managers
 * loaded from the host's written trust store.
 */
package com.bradania.latex.core.git

import com.bradania.latex.core.FolderWorkingTree
import com.bradania.latex.core.GitAuth
import com.bradania.latex.core.GitError
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.GitSignature
import com.bradania.latex.core.GitSync
import com.bradania.latex.core.JGitBackend
import com.bradania.latex.stubs.githost.GitHostStandIn
import java.io.File
import java.net.Proxy
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.HttpTransport
import org.eclipse.jgit.transport.http.HttpConnection
import org.eclipse.jgit.transport.http.HttpConnectionFactory
import org.eclipse.jgit.transport.http.JDKHttpConnectionFactory
import org.junit.jupiter.api.io.TempDir

/**
 * Clone, push and sync over HTTPS against the Git host stand-in, its certificate trusted only
 * through the trust store it writes, read as `-Djavax.net.ssl.trustStore` alone would read it.
 */
class GitHostHttpsTest {

    /**
     * The token the host is started with; auth uses it, and the failing sync uses a different one.
     */
    private val token = "s3cret-token"
    private val author = GitSignature("Ada", "ada@example.org")

    @Test
    fun `a project connects, clones and syncs over HTTPS, and a wrong token or repository is told apart`(
        @TempDir root: File,
    ) = onHost(root) { host ->
        host.create("ada/paper")
        // parse accepts a whole "git clone <url>" command line; !! fails the test if it gives
        // null.
        val remote = GitRemote.parse("git clone ${host.url}/ada/paper.git")!!
        val auth = GitAuth("x-access-token", token)
        val backend = JGitBackend()
        // Each sync opens the folder afresh through the backend, so changes made on disk between
        // calls are picked up.
        fun sync(folder: File, with: GitAuth = auth) = runBlocking {
            GitSync(backend.open(folder)!!, FolderWorkingTree(folder), null).run("Edit", author, with, false) { null }
        }

        val mine = File(root, "mine").apply { mkdirs() }
        File(mine, "main.tex").writeText("One\nTwo\n")
        GitSync.connect(mine, remote.url, "acct-1", backend)
        // The first sync after connect sends main.tex.
        assertEquals(listOf("main.tex"), sync(mine).sent)

        val theirs = File(root, "theirs")
        GitSync.clone(remote.url, theirs, auth, "acct-1", backend)
        File(theirs, "main.tex").writeText("One\nTwo\nThree\n")
        assertEquals(listOf("main.tex"), sync(theirs).sent)
        // mine receives the line the clone added and its file now holds all three lines.
        assertEquals(listOf("main.tex"), sync(mine).received)
        assertEquals("One\nTwo\nThree\n", File(mine, "main.tex").readText())

        File(mine, "main.tex").writeText("Zero\n")
        // The folder holds an unsent edit when the wrong token is tried, and the failure must be
        // Authentication.
        assertFailsWith<GitError.Authentication> { sync(mine, GitAuth("x-access-token", "wrong")) }
        // An absent repository must fail as NotFound, told apart from the wrong-token case.
        assertFailsWith<GitError.NotFound> {
            GitSync.clone("${host.url}/ada/none.git", File(root, "none"), auth, null, backend)
        }
    }

    /**
     * Runs [body] with the stand-in serving under [root] and JGit's HTTPS connections trusting
     * its trust store; JGit's own connections are put back afterwards.
     */
    private fun onHost(root: File, body: (GitHostStandIn) -> Unit) {
        val host = GitHostStandIn(File(root, "host"), token).start()
        // Saved before the swap because the factory is global to JGit; finally puts it back even
        // if body throws.
        val before = HttpTransport.getConnectionFactory()
        HttpTransport.setConnectionFactory(TrustStoreConnections(host.trustStore))
        try {
            body(host)
        } finally {
            HttpTransport.setConnectionFactory(before)
            host.close()
        }
    }
}

/** JGit's JDK connections with only [trustStore] for trust, loaded without a password. */
internal class TrustStoreConnections(trustStore: File) : HttpConnectionFactory {
    private val inner = JDKHttpConnectionFactory()
    /**
     * A keystore of the default type loaded from the file with a null password, turned into trust
     * managers by the default algorithm.
     */
    private val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
        init(KeyStore.getInstance(KeyStore.getDefaultType()).apply { trustStore.inputStream().use { load(it, null) } })
    }.trustManagers

    override fun create(url: URL): HttpConnection = inner.create(url).trusting()
    /**
     * A null proxy goes to the one-argument create, so both overloads reach the same trusting
     * connection.
     */
    override fun create(url: URL, proxy: Proxy?): HttpConnection =
        (if (proxy == null) inner.create(url) else inner.create(url, proxy)).trusting()

    /**
     * configure(null, trust, null) sets no key managers and the store's trust managers, keeping
     * the default random source.
     */
    private fun HttpConnection.trusting() = apply { configure(null, trust, null) }
}
