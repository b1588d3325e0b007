package com.bradania.latex.core

import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.ResetCommand
import org.eclipse.jgit.api.TransportCommand
import org.eclipse.jgit.errors.NoRemoteRepositoryException
import org.eclipse.jgit.lib.CommitBuilder
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.PersonIdent
import org.eclipse.jgit.lib.RefUpdate
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryState
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.RemoteRefUpdate
import org.eclipse.jgit.transport.URIish
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.eclipse.jgit.treewalk.TreeWalk

/**
 * Sets a network timeout on the command and, when [auth] is given,
 * signs it in with the user's credentials.
 */
internal fun <C : TransportCommand<C, *>> C.signedIn(auth: GitAuth?): C {
    // Network operations give up after 60 seconds.
    setTimeout(60)
    // Without auth the command keeps whatever credentials provider it already had.
    if (auth != null) {
        setCredentialsProvider(UsernamePasswordCredentialsProvider(auth.username, auth.token))
    }
    return this
}

/**
 * Translates a JGit failure into a [GitError], sorted by what went
 * wrong. The whole cause chain is inspected, both its exception types
 * and its messages.
 */
internal fun gitError(e: Throwable): GitError {
    val chain = generateSequence(e) { it.cause }.toList()
    // Messages from every cause are joined and lowercased, so a phrase found anywhere in the chain
    // matches regardless of case.
    val message = chain.mapNotNull { it.message }.joinToString(" ").lowercase()
    val offline = chain.any {
        it is UnknownHostException || it is ConnectException ||
            it is NoRouteToHostException || it is SocketTimeoutException
    }
    // A network-level exception wins even when the text also mentions 401 or 404.
    return when {
        offline -> GitError.Offline()
        // Checked before NotFound, so an authentication failure's text
        // is not read as a missing repository.
        // Status codes count only as numbers of their own, not inside a port or path such as ":34012".
        "not authorized" in message || "authentication" in message ||
            STATUS_401_403.containsMatchIn(message) -> GitError.Authentication()
        // A missing remote is recognised by exception type or by message text such as an HTTP 404.
        chain.any { it is NoRemoteRepositoryException } || STATUS_404.containsMatchIn(message) ||
            "not found" in message -> GitError.NotFound()
        else -> GitError.Failed(e.message ?: e.javaClass.simpleName)
    }
}

private val STATUS_401_403 = Regex("""\b40[13]\b""")
private val STATUS_404 = Regex("""\b404\b""")

/** Runs [body], translating JGit and IO failures into [GitError]s. */
private inline fun <T> jgit(body: () -> T): T =
    try {
        body()
    } catch (error: GitError) {
        throw error
    } catch (error: Exception) {
        throw gitError(error)
    }

/**
 * [GitRepository] backed by JGit. `repo` needs a work tree: file operations run against it.
 * A fresh repository has no commits -- `HEAD` is unborn, and every ref operation must cope.
 */
internal class JGitRepository(private val repo: Repository) : GitRepository {

    private val git = Git(repo)

    override val gitDirectory: File get() = repo.directory

    @Synchronized
    override fun branch(): String? {
        val head = repo.exactRef(Constants.HEAD) ?: return null
        if (!head.isSymbolic) return null // detached
        val target = head.target.name
        return if (target.startsWith("refs/heads/")) target.removePrefix("refs/heads/") else null
    }

    @Synchronized
    override fun head(): GitObjectID? = repo.resolve(Constants.HEAD)?.id()

    override val isBusy: Boolean
        /**
         * SAFE means no merge, rebase, cherry-pick or similar is in progress.
         */
        @Synchronized get() = repo.repositoryState != RepositoryState.SAFE

    @Synchronized
    override fun changedPaths(): Set<String> {
        val s = git.status().call()
        return buildSet {
            addAll(s.added); addAll(s.changed); addAll(s.removed); addAll(s.missing)
            addAll(s.modified); addAll(s.untracked); addAll(s.conflicting)
        }
    }

    @Synchronized
    override fun files(commit: GitObjectID): Map<String, GitEntry> {
        val result = mutableMapOf<String, GitEntry>()
        RevWalk(repo).use { walk ->
            val tree = walk.parseCommit(commit.objectId()).tree
            TreeWalk(repo).use { treeWalk ->
                treeWalk.addTree(tree)
                treeWalk.isRecursive = true
                while (treeWalk.next()) {
                    val mode = treeWalk.getFileMode(0)
                    val kind = when {
                        mode == FileMode.REGULAR_FILE -> GitEntry.Kind.FILE
                        mode == FileMode.EXECUTABLE_FILE -> GitEntry.Kind.EXECUTABLE
                        mode == FileMode.SYMLINK -> GitEntry.Kind.SYMLINK
                        mode == FileMode.GITLINK -> GitEntry.Kind.SUBMODULE
                        else -> continue // any other mode is skipped
                    }
                    // Paths are relative to the root with '/' separators; with the walk recursive,
                    // only leaf entries show up, not trees.
                    result[treeWalk.pathString] = GitEntry(treeWalk.getObjectId(0).id(), kind)
                }
            }
        }
        return result
    }

    @Synchronized
    override fun data(blob: GitObjectID): ByteArray =
        repo.open(blob.objectId(), Constants.OBJ_BLOB).openStream().use { it.readBytes() }

    @Synchronized
    override fun mergeBase(a: GitObjectID, b: GitObjectID): GitObjectID? {
        RevWalk(repo).use { walk ->
            walk.revFilter = RevFilter.MERGE_BASE
            walk.markStart(walk.parseCommit(a.objectId()))
            walk.markStart(walk.parseCommit(b.objectId()))
            // The first commit out of the walk is a merge base; only one is returned even if there
            // are several, and null when the histories share none.
            return walk.next()?.id()
        }
    }

    @Synchronized
    override fun commit(
        paths: List<String>,
        message: String,
        author: GitSignature,
        merging: GitObjectID?,
    ): GitObjectID? {
        // `git add` for the changed paths, `git rm --cached` for the deleted ones.
        val (deleted, existing) = paths.partition { !File(repo.workTree, it).exists() }
        if (existing.isNotEmpty()) git.add().apply { existing.forEach { addFilepattern(it) } }.call()
        if (deleted.isNotEmpty()) git.rm().setCached(true).apply { deleted.forEach { addFilepattern(it) } }.call()

        val headId = repo.resolve(Constants.HEAD) // null on a fresh repo: its first commit
        return repo.newObjectInserter().use { inserter ->
            val tree = repo.readDirCache().writeTree(inserter)
            // Nothing would change: make no empty commit.
            if (merging == null && headId != null && RevWalk(repo).use { it.parseCommit(headId).tree.id == tree }) {
                return null
            }
            val who = PersonIdent(author.name, author.email) // instant: now
            val commit = CommitBuilder().apply {
                setTreeId(tree)
                // Our HEAD comes first, so it is the first parent that log compares against; a
                // root commit gets no parents.
                setParentIds(listOfNotNull(headId, merging?.objectId()))
                this.author = who
                committer = who // a plain commit commits as its author
                this.message = message
            }
            val commitId = inserter.insert(commit)
            inserter.flush()
            // Expected-old is the commit we read; a mismatch means the branch moved meanwhile,
            // and the move fails instead of rewinding it.
            moveBranch(commitId, headId, "commit: ${message.lineSequence().first()}")
            commitId
        }.id()
    }

    @Synchronized
    override fun moveHead(commit: GitObjectID) {
        val target = commit.objectId()
        // Unborn HEAD: set the branch to the commit before resetting.
        if (repo.resolve(Constants.HEAD) == null) {
            moveBranch(target, expectedOld = null, reason = "bradania: remote's commit")
        }
        // MIXED moves the branch and the index to the commit but leaves work-tree files as they
        // are.
        git.reset().setMode(ResetCommand.ResetType.MIXED).setRef(target.name).call()
    }

    @Synchronized
    override fun fetch(auth: GitAuth?): GitObjectID? = try {
        val result = git.fetch().setRemote("origin").signedIn(auth).call()
        if (repo.resolve(Constants.HEAD) == null) {
            // Unborn branch: adopt the remote's, by its HEAD's symbolic target or else the branch
            // at its HEAD's tip. An empty remote leaves us unborn.
            val target = result.getAdvertisedRef(Constants.HEAD)
                ?.takeIf { it.isSymbolic }?.target?.name
                ?: result.getAdvertisedRef(Constants.HEAD)?.objectId
                    ?.let { tip ->
                        result.advertisedRefs.firstOrNull {
                            // Several branches at that tip: the first in advertised order wins.
                            it.name.startsWith("refs/heads/") && it.objectId == tip
                        }?.name
                    }
            // Only HEAD is repointed; the local branch stays unborn until a commit or moveHead
            // creates it.
            if (target != null) repo.updateRef(Constants.HEAD).link(target)
        }
        // branch() still names an unborn branch, so only a detached HEAD, or one outside
        // refs/heads, lands here.
        val branch = branch() ?: throw GitError.BusyRepository()
        repo.resolve("refs/remotes/origin/$branch")?.id()
    } catch (e: GitError) {
        throw e
    } catch (e: Exception) {
        throw gitError(e)
    }

    @Synchronized
    override fun push(auth: GitAuth?) {
        try {
            val branch = branch() ?: throw GitError.BusyRepository()
            val spec = RefSpec("refs/heads/$branch:refs/heads/$branch")
            for (result in git.push().setRemote("origin").setRefSpecs(spec).signedIn(auth).call()) {
                // Any other status, such as a rejected non-fast-forward, throws with the remote's
                // message or the status name.
                for (update in result.remoteUpdates) when (update.status) {
                    // ok = pushed; up-to-date = the remote side already has this commit (a no-op):
                    RemoteRefUpdate.Status.OK, RemoteRefUpdate.Status.UP_TO_DATE -> {}
                    else -> throw GitError.Rejected(update.message ?: update.status.name)
                }
            }
        } catch (e: GitError) {
            throw e
        } catch (e: Exception) {
            throw gitError(e)
        }
    }

    @Synchronized
    override fun log(path: String?, limit: Int): List<GitCommitInfo> {
        val head = repo.resolve(Constants.HEAD) ?: return emptyList() // fresh repo: no commits yet
        RevWalk(repo).use { walk ->
            walk.sort(RevSort.COMMIT_TIME_DESC)
            walk.markStart(walk.parseCommit(head))
            // The sequence is lazy: the walk stops once limit commits pass the filter, and a limit
            // of 0 gives an empty list.
            return walk.asSequence()
                // A path filter keeps the commits that TOUCH the file: content differs from the
                // first parent's (or it appears/disappears).
                .filter { commit ->
                    path == null || run {
                        val here = commit.entry(path)
                        // A root commit has no parent, so every file it holds counts as touched.
                        // The parent is parsed here so its tree can be read.
                        val before = commit.parents.firstOrNull()?.let { walk.parseCommit(it).entry(path) }
                        here != before
                    }
                }
                .take(limit)
                .map { commit ->
                    GitCommitInfo(
                        id = commit.id(),
                        message = commit.fullMessage, // the full message, subject lines included
                        author = commit.authorIdent.name,
                        date = commit.authorIdent.whenAsInstant,
                    )
                }
                .toList()
        }
    }

    @Synchronized
    override fun remoteURL(): String? = repo.config.getString("remote", "origin", "url")

    @Synchronized
    override fun setRemoteURL(url: String) {
        if (remoteURL() == null) {
            // Remote add also writes the default fetch refspec for origin.
            git.remoteAdd().setName("origin").setUri(URIish(url)).call()
        } else {
            git.remoteSetUrl().setRemoteName("origin").setRemoteUri(URIish(url)).call()
        }
    }

    @Synchronized
    override fun setting(key: String): String? {
        // "user.name" splits into section "user" and name "name"; "a.b.c" gives "a" and "b.c"; a
        // key with no dot throws.
        val (section, name) = key.split('.', limit = 2)
        return repo.config.getString(section, null, name)
    }

    @Synchronized
    override fun setSetting(key: String, value: String?) {
        val (section, name) = key.split('.', limit = 2)
        val config = repo.config
        if (value != null) config.setString(section, null, name, value) else config.unset(section, null, name)
        // Writes the change to the config file; without it the change stays in memory only.
        config.save()
    }

    /**
     * Moves the branch HEAD points at to [newId], provided it still is at [expectedOld] (null: not
     * yet born). Any outcome other than a new, fast-forwarded, forced or unchanged ref fails.
     */
    private fun moveBranch(newId: ObjectId, expectedOld: ObjectId?, reason: String) {
        // Updating HEAD follows its symbolic link, so the branch it points at moves, not HEAD
        // itself.
        val update = repo.updateRef(Constants.HEAD)
        update.setNewObjectId(newId)
        // A zero ID as expected-old means the ref must not exist yet, so a branch born meanwhile
        // makes the update fail rather than be overwritten.
        update.setExpectedOldObjectId(expectedOld ?: ObjectId.zeroId())
        update.setRefLogMessage(reason, false)
        when (update.update()) {
            RefUpdate.Result.NEW, RefUpdate.Result.FAST_FORWARD,
            RefUpdate.Result.FORCED, RefUpdate.Result.NO_CHANGE -> {}
            else -> throw GitError.Failed("could not move the branch: ${update.result}")
        }
    }

    /** The ID of this path in a commit's tree, or null if the commit lacks the file. */
    private fun RevCommit.entry(path: String): ObjectId? =
        TreeWalk.forPath(repo, path, tree)?.use { it.getObjectId(0) }

    private fun ObjectId.id() = GitObjectID(name)
    private fun GitObjectID.objectId() = ObjectId.fromString(hex)
}
