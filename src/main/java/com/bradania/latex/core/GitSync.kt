package com.bradania.latex.core

import java.io.File

/**
 * Orchestrates a git sync over a [GitRepository], its working tree, and
 * the merge engine.
 *
 * A sync is fetch, merge, push, in that order. A remote that advanced
 * while all this was happening rejects the push, and since our edits are
 * committed by then, the only thing to repeat is the fetch and the merge.
 */
class GitSync(
    /** The repository the sync commits to and pushes from. */
    val repository: GitRepository,

    /** The checkout the files are actually read from and written to. */
    val tree: GitWorkingTree,

    /** The project's managed bibliography, handed to the merge. */
    val managedBib: String?,
) {
    data class Preview(
        val changes: List<GitChange>,

        /**
         * The summary a commit message defaults to.
         */
        val message: String,

        /**
         * Whether the sync offers to add the project's entries to
         * `.gitignore`.
         */
        val offersGitignore: Boolean,
    )

    data class Report(
        val outcome: Outcome,

        /** The received remote edits. */
        val received: List<String>,

        /** The local changes committed and pushed. */
        val sent: List<String>,

        /** How many conflicting files were settled by hand. */
        val conflicts: Int,
    ) {
        enum class Outcome {
            UP_TO_DATE,
            SYNCED,
            CANCELLED,
        }
    }

    /**
     * What the sync would carry, before anything is done.
     */
    fun preview(): Preview {
        this.checkState()

        val changes = this.localChanges()
        // Only the exact value "true" counts as already asked. A missing setting means ask.
        val asked = this.repository.setting(key = "bradania.gitignoreAsked") == "true"
        val offers = !asked &&
            GitProjectFiles.gitignoreAdding(current = this.tree.read(path = ".gitignore")) != null

        return Preview(
            changes = changes,
            message = GitProjectFiles.message(changes = changes),
            offersGitignore = offers,
        )
    }

    /**
     * Runs a sync.
     *
     * `addGitignore` adds the project's entries to `.gitignore` first.
     *
     * [resolve] settles genuine conflicts by hand. Returning `null`
     * cancels the sync; what was already sent or received stays.
     *
     * @throws GitError.Rejected when the push is still rejected after
     * [ATTEMPTS] attempts.
     */
    suspend fun run(
        message: String,
        author: GitSignature,
        auth: GitAuth?,
        addGitignore: Boolean,
        resolve: suspend (List<GitConflict>) ->
        Map<String, ByteArray?>?,
    ): Report {
        this.checkState()

        if (addGitignore) {
            GitProjectFiles.gitignoreAdding(current = this.tree.read(path = ".gitignore"))?.let { content ->
                this.tree.write(path = ".gitignore", data = content.toByteArray(), executable = false)
            }
        }
        // This is recorded even when the offer was declined, so later previews stop offering it.
        this.repository.setSetting(key = "bradania.gitignoreAsked", value = "true")
        GitProjectFiles.excludeDeviceFiles(gitDirectory = this.repository.gitDirectory)

        // First fetch, so the merge below works against the current remote.
        var remote = this.repository.fetch(auth = auth)

        // Then our local changes become a commit.
        val local = this.localChanges()
        // A null result from `commit` means no commit was made, so nothing counts as sent.
        val sent = if (this.repository.commit(
                paths = local.map { it.path },
                message = message,
                author = author,
                merging = null,
            ) != null
        ) {
            local.map { it.path }
        } else {
            listOf()
        }

        // A sorted set, so paths received across several attempts are listed once and in order.
        val received = sortedSetOf<String>()
        var conflicts = 0
        var cancelled = false
        var synced = false
        var attempts = 0

        // With ATTEMPTS = 3 there are at most three pushes. The first two rejections trigger a
        // refetch.
        conversation@ while (attempts < ATTEMPTS) {
            attempts++

            val ours = this.repository.head()
            val theirs = remote
            // A remote with no refs is pushed to only if we have history. Otherwise there is
            // nothing on either side.
            if (theirs == null) {
                // Remote without a single ref: our history, if any, is
                // the beginning of it.
                if (ours != null) {
                    this.repository.push(auth = auth)
                    synced = true
                }
                break@conversation
            }
            // The remote already points at our head, so nothing is pushed and `synced` stays
            // false.
            if (theirs == ours) break@conversation

            val base = ours?.let { this.repository.mergeBase(a = it, b = theirs) }

            // When there is no local history or ours is an ancestor of theirs, this is a
            // fast-forward. Passing our files as both base and ours leaves theirs as the only side
            // that differs, so the plan's writes turn our tree into theirs.
            if (ours == null || base == ours) {
                // Ours is behind theirs, or there is no history yet:
                // fast-forward to theirs, rewriting the tree to match.
                // The touched files are what was received.
                val from = this.files(commit = ours)
                val opposite = this.files(commit = theirs)
                val merge = this.plan(base = from, ours = from, theirs = opposite)
                this.apply(writes = merge.writes)
                this.repository.moveHead(commit = theirs)
                received.addAll(elements = merge.writes.keys)
                // After a fast-forward there is nothing local left to send, so the loop ends
                // without pushing.
                break@conversation
            }

            // When the base equals theirs, theirs is already in our history: nothing is merged and
            // the loop goes straight to the push.
            if (base != theirs) {
                // Both sides have diverged: merge, and let the user
                // settle whatever cannot be reconciled.
                val merge = this.plan(
                    base = this.files(commit = base),
                    ours = this.files(commit = ours),
                    theirs = this.files(commit = theirs),
                )
                if (merge.conflicts.isNotEmpty()) {
                    // A null answer stops the sync. Anything committed or received earlier in this
                    // run is kept.
                    val answers = resolve(merge.conflicts)
                    if (answers == null) {
                        cancelled = true
                        break@conversation
                    }
                    val writes = merge.writes(answers = answers)
                    conflicts += merge.conflicts.size
                    this.apply(writes = writes)
                    // The merge result is committed with theirs passed as `merging`.
                    this.repository.commit(
                        paths = writes.keys.sorted(),
                        message = GitProjectFiles.mergeMessage(branch = this.branch()),
                        author = author,
                        merging = theirs,
                    )
                    received.addAll(elements = writes.keys)
                } else {
                    val writes = merge.writes
                    this.apply(writes = writes)
                    this.repository.commit(
                        paths = writes.keys.sorted(),
                        message = GitProjectFiles.mergeMessage(branch = this.branch()),
                        author = author,
                        merging = theirs,
                    )
                    received.addAll(elements = writes.keys)
                }
            }

            // Then push. A rejection means the remote moved on in the
            // meantime, so fetch and merge again.
            try {
                this.repository.push(auth = auth)
                synced = true
                break@conversation
            } catch (failure: GitError.Rejected) {
                // On the last attempt the rejection propagates to the caller. The local commit
                // made above stays in place.
                if (attempts == ATTEMPTS) throw failure
                // The refetched head becomes the next attempt's `theirs`, and the merge starts
                // over against it.
                remote = this.repository.fetch(auth = auth)
            }
        }

        // Cancellation wins even if local changes were already committed. UP_TO_DATE needs nothing
        // pushed, sent or received.
        val outcome = when {
            cancelled -> Report.Outcome.CANCELLED
            !synced && sent.isEmpty() && received.isEmpty() -> Report.Outcome.UP_TO_DATE
            else -> Report.Outcome.SYNCED
        }
        return Report(
            outcome = outcome,
            received = received.toList(),
            sent = sent,
            conflicts = conflicts,
        )
    }

    private fun checkState() {
        if (this.repository.branch() == null || this.repository.isBusy) {
            throw GitError.BusyRepository()
        }
    }

    /**
     * This throws instead of returning null, so a repository that loses its branch mid-sync stops
     * the merge commit.
     */
    private fun branch(): String = this.repository.branch() ?: throw GitError.BusyRepository()

    /**
     * The changed paths against HEAD, skipping device-local files and
     * entries that are not regular files.
     */
    private fun localChanges(): List<GitChange> {
        val head = this.files(commit = this.repository.head())
        return this.repository.changedPaths().sorted()
            .mapNotNull { path ->
                if (GitProjectFiles.isDeviceLocal(path = path)) return@mapNotNull null
                // A path missing from HEAD gives null here and is kept. Only entries known to be
                // non-regular are skipped.
                if (head[path]?.isRegular == false) return@mapNotNull null
                val committed = head[path] != null
                val here = this.tree.exists(path = path)
                when {
                    committed && here -> GitChange(
                        path = path,
                        kind = GitChange.Kind.MODIFIED,
                    )
                    here -> GitChange(
                        path = path,
                        kind = GitChange.Kind.ADDED,
                    )
                    committed -> GitChange(
                        path = path,
                        kind = GitChange.Kind.DELETED,
                    )

                    else -> null
                }
            }
    }

    private fun files(commit: GitObjectID?): Map<String, GitEntry> =
        commit?.let { this.repository.files(commit = it) } ?: mapOf()

    private fun plan(
        base: Map<String, GitEntry>,
        ours: Map<String, GitEntry>,
        theirs: Map<String, GitEntry>
    ): GitMerge.Plan = GitMerge.plan(
        base = base,
        ours = ours,
        theirs = theirs,
        managedBib = this.managedBib,
        read = this.repository::data,
    )

    /**
     * Writes the planned files to the working tree, removing those
     * planned as `null`.
     */
    private fun apply(writes: Map<String, GitMerge.File?>) {
        // Paths are written in sorted order, so the writes happen in a fixed sequence.
        for ((path, file) in writes.toSortedMap()) {
            if (file != null) {
                this.tree.write(
                    path = path,
                    data = file.data,
                    executable = file.executable,
                )
            } else {
                this.tree.remove(path = path)
            }
        }
    }

    companion object {
        /**
         * How often a sync repeats its fetch, merge and push when the
         * remote keeps moving ahead of it.
         */
        const val ATTEMPTS = 3

        /**
         * Clones [url] into [folder], excludes the device files, records
         * the account and adopts the project's configuration.
         *
         * A failed clone deletes the folder.
         */
        fun clone(
            url: String,
            folder: File,
            auth: GitAuth?,
            account: String?,
            backend: GitBackend,
        ): GitRepository =
            try {
                val repository = backend.clone(url = url, folder = folder, auth = auth)
                GitProjectFiles.excludeDeviceFiles(gitDirectory = repository.gitDirectory)
                repository.setSetting(key = "bradania.account", value = account)

                ProjectConfig
                    .adopting(ProjectConfig.read(project = folder))
                    .save(project = folder)

                repository
            } catch (thrown: Exception) {
                // Any failure after the clone started, including excluding files or saving the
                // config, removes the folder before rethrowing.
                folder.deleteRecursively()
                throw thrown
            }

        /**
         * Gives a local folder a remote, creating its repository on
         * first use.
         */
        fun connect(
            folder: File,
            url: String,
            account: String?,
            backend: GitBackend,
        ): GitRepository {
            // An existing repository in the folder is reused. One is created only when opening
            // returns null.
            val repository = backend.open(folder) ?: backend.create(folder)
            repository.setRemoteURL(url = url)
            repository.setSetting(key = "bradania.account", value = account)
            GitProjectFiles.excludeDeviceFiles(gitDirectory = repository.gitDirectory)

            return repository
        }
    }
}
