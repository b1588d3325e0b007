package com.bradania.latex.ui

import com.bradania.latex.stubs.AccountApi
import com.bradania.latex.stubs.CompileService
import com.bradania.latex.stubs.CompileTokens
import java.io.File
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * The account and compile stand-ins on loopback for the dialogs' tests, and models on a test
 * platform under [home] that talk to them.
 */
class DialogsFixture(private val home: File) : AutoCloseable {
    private val signer = CompileTokens()
    val served = File(home, "served")
    val compile: CompileService = CompileService(served, signer).start()
    val account: AccountApi = AccountApi(listOf(compile.url), signer, { null }).start()
    val platform = AppModelTestPlatform(File(home, "app"), account.url)

    fun model() = AppModel(platform, checkUpdates = false)

    /** The code the stand-in printed for [email]. */
    fun codeFor(email: String): String = assertNotNull(account.codeFor(email))

    /** Waits up to five seconds for what [done] checks to come true. */
    fun eventually(done: () -> Boolean) = eventually(5, done)

    override fun close() {
        account.stop()
        compile.stop()
    }
}
