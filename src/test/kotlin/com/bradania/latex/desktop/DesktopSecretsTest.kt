/*
 * Tests DesktopSecrets when the system secret tool always fails, so secrets go to a SealedFile
 * encrypted with an AES key kept in a separate file. Each secrets() call builds a fresh store over
 * the same two files, which acts as a restart.
 */
package com.bradania.latex.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class DesktopSecretsTest {

    @TempDir
    lateinit var dir: File

    /** As on a Linux without `secret-tool`: the tool never runs, so every secret goes to the file. */
    private fun secrets() = DesktopSecrets(
        SecretTool({ _, _ -> -1 to "" }),
        SealedFile(File(dir, "secrets.json"), AesKeyFile(File(dir, "secrets.key"))),
    )

    @Test
    fun `a secret kept in the sealed file reads back after a restart and is gone once removed`() {
        secrets().put("account.token", "s3cret-value")

        val again = secrets()
        assertEquals("s3cret-value", again.get("account.token"))
        // The plain value must not appear in the stored JSON. The key file must be readable and
        // writable by its owner only.
        assertFalse("s3cret-value" in File(dir, "secrets.json").readText())
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(File(dir, "secrets.key").toPath())))

        again.remove("account.token")
        assertNull(secrets().get("account.token"))
    }

    @Test
    fun `a key file others can read is refused and nothing is read or written with it`() {
        val store = secrets()
        store.put("a", "1")
        // After the key file is opened to group and others, SealedFile refuses it. Reading gives
        // null, writing gives false, and the file still holds the earlier entry for a.
        Files.setPosixFilePermissions(File(dir, "secrets.key").toPath(), PosixFilePermissions.fromString("rw-r--r--"))

        val vault = SealedFile(File(dir, "secrets.json"), AesKeyFile(File(dir, "secrets.key")))
        assertNull(vault.read("a"))
        assertFalse(vault.write("b", "2"))
        assertTrue(File(dir, "secrets.json").readText().contains("\"a\""))
    }
}
