package com.bradania.latex.core.git

import com.bradania.latex.core.FolderWorkingTree
import com.bradania.latex.core.GitConflict
import com.bradania.latex.core.GitRepository
import com.bradania.latex.core.GitSignature
import com.bradania.latex.core.GitSync
import com.bradania.latex.core.JGitBackend
import com.bradania.latex.core.JGitRepository
import java.io.File
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/**
 * A bare repository under [root] standing as the remote, and the project folders synced with it.
 * The backend is handed the bare repository's path; only [com.bradania.latex.core.GitRemote] insists on HTTPS.
 */
internal class GitSyncTestRemote(private val root: File) {
    val backend = JGitBackend()
    val bare = File(root, "remote.git").also {
        Git.init().setBare(true).setInitialBranch("master").setDirectory(it).call().close()
    }
    val url: String = bare.absolutePath
    val author = GitSignature("Ada", "ada@example.org")

    /** Publishes [files] as the remote's first commit, from a folder connected as the app connects one. */
    fun seed(files: Map<String, String>) {
        val folder = File(root, "seed")
        files.forEach { (path, text) -> write(folder, path, text) }
        GitSync.connect(folder, url, account = null, backend = backend)
        sync(folder)
    }

    fun clone(name: String): File = File(root, name).also { GitSync.clone(url, it, null, "acct-1", backend) }

    fun write(folder: File, path: String, text: String) =
        File(folder, path).apply { parentFile.mkdirs() }.writeText(text)

    fun sync(
        folder: File,
        managedBib: String? = null,
        addGitignore: Boolean = false,
        repository: GitRepository = backend.open(folder)!!,
        resolve: suspend (List<GitConflict>) -> Map<String, ByteArray>? = { fail("no conflict expected: $it") },
    ): GitSync.Report = runBlocking {
        GitSync(repository, FolderWorkingTree(folder), managedBib).run("Edit", author, null, addGitignore, resolve)
    }

    /** The text of [path] at the remote's `HEAD`, or null when it has no such file. */
    fun remoteText(path: String): String? {
        val remote = JGitRepository(FileRepositoryBuilder().setGitDir(bare).setMustExist(true).build())
        val entry = remote.files(remote.head()!!)[path] ?: return null
        return remote.data(entry.id).decodeToString()
    }
}
