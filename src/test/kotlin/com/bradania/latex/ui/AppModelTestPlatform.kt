package com.bradania.latex.ui

import androidx.compose.runtime.Composable
import com.bradania.latex.core.ClientInfo
import com.bradania.latex.core.FamilyFiles
import com.bradania.latex.core.FileSessionStore
import com.bradania.latex.core.SecretStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A [Platform] for the model tests: its folders under [home], preferences and secrets in memory
 * (kept for as long as this object lives, so a model made again reads them back), billing
 * through the desktop's [PaddleBilling], the server at [apiBase] and the family's files in
 * [familyFiles].
 */
class AppModelTestPlatform(
    private val home: File,
    override val apiBase: String,
    override val familyFiles: FamilyFiles? = null,
) : Platform {
    override val name = "test"
    override val client = ClientInfo("linux", "1.0", "1")
    override val sessions = FileSessionStore(File(home, "session.json"))
    override val projectsRoot = File(home, "projects")
    override val cacheRoot = File(home, "cache")
    override val historyRoot = File(home, "history")
    override val coeditRoot = File(home, "coedit")
    override val isDevelopment = false
    override val languages = listOf("en")

    override val prefs: Prefs = object : Prefs {
        private val values = ConcurrentHashMap<String, String>()
        override fun string(key: String): String? = values[key]
        override fun putString(key: String, value: String?) {
            if (value == null) values.remove(key) else values[key] = value
        }
    }

    override val secrets: SecretStore = object : SecretStore {
        private val values = ConcurrentHashMap<String, String>()
        override fun get(name: String): String? = values[name]
        override fun put(name: String, value: String) {
            values[name] = value
        }
        override fun remove(name: String) {
            values.remove(name)
        }
    }

    /** Every URL handed to the browser. */
    val opened: MutableList<String> = CopyOnWriteArrayList()

    override fun openUrl(url: String) {
        opened += url
    }

    override fun openPdf(file: File): PdfDocument? = null

    override fun copyText(text: String) {}

    override fun billing(account: AccountModel, family: FamilyModel): Billing =
        PaddleBilling(account, ::openUrl, CoroutineScope(SupervisorJob() + Dispatchers.IO), family)

    @Composable
    override fun rememberZipPicker(onPicked: (name: String, bytes: ByteArray) -> Unit): () -> Unit = {}

    @Composable
    override fun rememberFolderPicker(onPicked: (File) -> Unit): (() -> Unit)? = null
}

/** Waits up to [seconds] for what [done] checks to come true, and fails if it doesn't. */
fun eventually(seconds: Int = 10, done: () -> Boolean) {
    val until = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < until) Thread.sleep(20)
    kotlin.test.assertTrue(done())
}
