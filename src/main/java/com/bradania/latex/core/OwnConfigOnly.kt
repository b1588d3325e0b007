package com.bradania.latex.core

import java.io.IOException
import org.eclipse.jgit.lib.Config
import org.eclipse.jgit.storage.file.FileBasedConfig
import org.eclipse.jgit.util.FS
import org.eclipse.jgit.util.SystemReader

/**
 * Keeps JGit from reading the user, system and JGit-level git configuration:
 * each is replaced by an empty, read-only config. A repository's own
 * configuration is untouched.
 */
internal object OwnConfigOnly {

    @Volatile private var installed = false

    /** Idempotent: only the first call installs the reader. */
    @Synchronized
    fun install() {
        // The flag is set before the swap, under @Synchronized, so later or concurrent calls
        // return. A failed install is never retried.
        if (installed) return
        installed = true

        // The previous reader is captured first, so delegated calls reach it and never loop back
        // into this one.
        val inner = SystemReader.getInstance()
        // The config-opening methods are overridden; everything else is
        // delegated to [inner].
        SystemReader.setInstance(object : SystemReader.Delegate(inner) {
            override fun openUserConfig(parent: Config?, fs: FS): FileBasedConfig = empty(parent, fs)
            override fun openSystemConfig(parent: Config?, fs: FS): FileBasedConfig = empty(parent, fs)
            // JGit's own config is kept empty too.
            override fun openJGitConfig(parent: Config?, fs: FS): FileBasedConfig = empty(parent, fs)
        })
    }

    private fun empty(parent: Config?, fs: FS): FileBasedConfig =
        object : FileBasedConfig(parent, /* file = */ null, fs) {
            // Nothing is ever loaded, so the config stays empty.
            override fun load() = Unit

            // Never outdated, so JGit has no reason to reload it.
            override fun isOutdated(): Boolean = false

            override fun save() {
                // Writes are refused rather than silently discarded.
                throw IOException("read-only")
            }
        }
}
