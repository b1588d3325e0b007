/*
 * Seals and opens bytes with AES-GCM under a key kept in a file. The key is loaded lazily on the
 * first seal or open. An existing file must grant nothing beyond owner read and write where POSIX
 * permissions apply, and must hold exactly AESGCM.KEY_BYTES bytes. Otherwise a fresh random key is
 * written to a newly created file.
 */
package com.bradania.latex.desktop

import com.bradania.latex.core.AESGCM
import com.bradania.latex.core.SecureBytes
import com.bradania.latex.core.posixMode
import com.bradania.latex.core.posixPermissions
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission

/**
 * Ключ AES-GCM в файле: 32 байта, права — только владельцу.
 */
class AesKeyFile(private val keyFile: File) : Sealer {

    private val key: ByteArray by lazy { readOrCreate() }

    private fun readOrCreate(): ByteArray {
        if (keyFile.isFile) {
            // Ключ, доступный кому-то кроме владельца, не принимаем.
            if (posixPermissions()) {
                val mode = Files.getPosixFilePermissions(keyFile.toPath())
                // Any permission left after removing owner read and write, such as group read,
                // fails with IllegalStateException.
                check((mode - setOf(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                )).isEmpty()) { "the key file can be read by others" }
            }
            return keyFile.readBytes().also { check(it.size == AESGCM.KEY_BYTES) { "the key file is damaged" } }
        }
        keyFile.absoluteFile.parentFile.mkdirs()
        val fresh = SecureBytes.random(AESGCM.KEY_BYTES)
        // Права — ДО записи: иначе на миг ключ виден всем.
        if (posixPermissions()) {
            // createFile throws if the file already exists, so an existing key is never
            // overwritten here.
            Files.createFile(
                keyFile.toPath(), posixMode("rw-------"),
            )
        } else {
            Files.createFile(keyFile.toPath())
        }
        keyFile.writeBytes(fresh)
        return fresh
    }

    override fun seal(plain: ByteArray): ByteArray = AESGCM.seal(plain, key)
    override fun open(sealed: ByteArray): ByteArray = AESGCM.open(sealed, key)
}
