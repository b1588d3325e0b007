package com.bradania.latex.desktop

import com.bradania.latex.core.FolderFamilyFiles
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.util.concurrent.ConcurrentHashMap

/**
 * Watches one family folder for changes to both of its sides, calling [onChange]
 * once per batch of events with `true` for the inbox and `false` for the
 * `library-*.json` catalogue files.
 */
class FamilyWatch(
    private val files: FolderFamilyFiles,
    private val onChange: (isInbox: Boolean) -> Unit,
) : AutoCloseable {
    private val service = FileSystems.getDefault().newWatchService()
    /**
     * Only one key ever maps to true, because watchInbox refuses a second registration.
     */
    private val keys = ConcurrentHashMap<WatchKey, Boolean>() // key -> watches the inbox?
    private val thread: Thread

    init {
        val dir = files.dir.toPath()
        try {
            keys[dir.register(
                service,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_DELETE,
            )] = false
        } catch (error: Exception) {
            // Closing here keeps a failed registration from leaking the watch service.
            service.close()
            throw error
        }
        // Covers an inbox that already exists at startup.
        watchInbox()

        thread = Thread({
            try {
                while (true) {
                    val key = service.take()
                    val isInbox = keys[key] == true
                    val names = key.pollEvents().map { event ->
                        // OVERFLOW carries no name; null stands for "anything may have changed".
                        if (event.kind() == StandardWatchEventKinds.OVERFLOW) null
                        else (event.context() as? Path)?.fileName?.toString()
                    }
                    // A false reset means the directory is gone. Dropping its key lets watchInbox
                    // register a recreated inbox later.
                    if (!key.reset()) keys.remove(key)

                    // An inbox created after startup is registered once its creation
                    // shows up in the folder itself.
                    val inboxChanged = if (isInbox) {
                        // Only .json names without a leading dot count as inbox changes.
                        names.any { it == null || (it.endsWith(".json") && !it.startsWith(".")) }
                    } else {
                        "inbox" in names && watchInbox()
                    }
                    val catalogChanged = !isInbox &&
                        names.any { it == null || (it.startsWith("library-") && it.endsWith(".json")) }

                    // A failing callback must not kill the thread that carries every later change.
                    if (inboxChanged) runCatching { onChange(true) }
                    if (catalogChanged) runCatching { onChange(false) }
                }
            } catch (e: InterruptedException) {
                // Interrupted by close(): the thread ends.
            } catch (e: ClosedWatchServiceException) {
                // Service closed by close(): the thread ends.
            }
        }, "bradania-family-watch")
        // Daemon, so the watcher never keeps the JVM alive.
        thread.isDaemon = true
        thread.start()
    }

    /** Registers the inbox once it exists, and never registers it twice. */
    private fun watchInbox(): Boolean {
        if (keys.containsValue(true) || !files.inboxDir.isDirectory) return false
        return runCatching {
            keys[files.inboxDir.toPath().register(
                service,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
            )] = true
        }.isSuccess
    }

    override fun close() {
        // Closing the service makes a pending take() throw ClosedWatchServiceException, which ends
        // the thread.
        runCatching { service.close() }
        thread.interrupt()
    }
}
