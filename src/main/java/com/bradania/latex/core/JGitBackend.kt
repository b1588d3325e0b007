/*
 * Opens, clones or creates Git repositories through JGit, each returned wrapped in a
 * JGitRepository. Every construction first runs OwnConfigOnly.install(). open yields null when the
 * folder has no .git entry, and clone turns any failure that is not already a GitError into one
 * via gitError.
 */
package com.bradania.latex.core

import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/**
 * The [GitBackend] backed by JGit.
 */
public class JGitBackend : GitBackend {

    init {
        OwnConfigOnly.install()
    }

    override fun open(folder: File): GitRepository? {
        val marker = File(folder, ".git")
        if (!marker.exists()) return null
        val repository = FileRepositoryBuilder()
            .setGitDir(marker)
            .setWorkTree(folder)
            .setMustExist(true)
            .build()
        return JGitRepository(repository)
    }

    override fun clone(url: String, folder: File, auth: GitAuth?): GitRepository {
        try {
            val git = Git.cloneRepository().setURI(url).setDirectory(folder)
                .signedIn(auth)
                .call()
            return JGitRepository(git.repository)
        } catch (error: GitError) {
            throw error
        } catch (error: Exception) {
            throw gitError(error)
        }
    }

    override fun create(folder: File): GitRepository {
        // The new repository has no commits yet, so HEAD is unborn on master until the first
        // commit.
        val git = Git.init().setDirectory(folder).setInitialBranch("master").call()
        return JGitRepository(git.repository)
    }
}
