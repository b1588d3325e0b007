package com.bradania.latex.core

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermissions
import kotlin.text.Charsets

/** True where the default file system supports POSIX attributes, so the modes below apply. */
fun posixPermissions(): Boolean =
    FileSystems.getDefault().supportedFileAttributeViews().contains("posix")

/** File attribute for the given POSIX mode string, for `createTempFile` arguments. */
fun posixMode(mode: String): FileAttribute<*> =
    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(mode))

/** 0600 for files. */
const val OWNER_ONLY_FILE = "rw-------"

/** 0700 for directories. */
const val OWNER_ONLY_DIR = "rwx------"

/**
 * Creates a staging file beside [target] that already carries the given [attributes], then fills
 * it and replaces the old content in one rename — so the `.tmp` staging file never exists with a
 * looser mode.
 */
fun writeWhole(target: File, data: ByteArray, attributes: Array<FileAttribute<*>> = emptyArray()) {
    // Staging in the target's own directory keeps the final rename on one file system, which an
    // atomic move requires.
    val temp = Files.createTempFile(
        target.absoluteFile.parentFile.toPath(), ".${target.name}", ".tmp", *attributes,
    )
    try {
        Files.write(temp, data)
        moveReplacing(temp, target.toPath())
    } finally {
        // After a successful move the staging file is gone, so this only removes it when writing
        // or moving failed.
        Files.deleteIfExists(temp)
    }
}

fun writeWhole(target: File, text: String, attributes: Array<FileAttribute<*>> = emptyArray()) {
    // Kotlin's toByteArray encodes as UTF-8.
    writeWhole(target, text.toByteArray(), attributes)
}

/**
 * Removes [file] and cleans up: every directory left containing files is kept as it is, a
 * directory left empty is removed, and this goes upward up to — but never including — [top].
 */
fun removeWithEmptyFolders(file: File, top: File) {
    file.delete()
    // A normalized ancestor's path is shorter, so comparing lengths stops the climb at [top].
    val limit = top.absoluteFile.normalize().path.length
    var folder: File? = file.absoluteFile.normalize().parentFile
    // Only while strictly below [top].
    while (folder != null && folder.path.length > limit) {
        // A null listing means the path is not a readable directory, so cleanup stops there.
        val left = folder.list() ?: break
        if (left.isNotEmpty()) break
        folder.delete()
        folder = folder.parentFile
    }
}

/** The bytes as strict UTF-8 text, or `null` if they are not valid UTF-8. */
fun utf8OrNull(data: ByteArray): String? = try {
    // A plain String constructor would swap malformed bytes for U+FFFD. REPORT makes them throw
    // instead.
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(data))
        .toString()
} catch (e: CharacterCodingException) {
    null
}

/**
 * Replacing move, atomic where the file system supports it; otherwise falls back to a plain
 * replacing move.
 */
fun moveReplacing(temp: Path, target: Path) {
    try {
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: AtomicMoveNotSupportedException) {
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
    }
}
