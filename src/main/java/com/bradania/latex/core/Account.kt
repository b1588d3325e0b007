package com.bradania.latex.core

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryFlag
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions

/** Narrow the file or directory to its owner. Best effort: failures are ignored. */
internal fun ownerOnly(path: Path, directory: Boolean) {
    // Any failure, such as an unsupported view or a denied change, is swallowed and leaves the
    // path as it was.
    runCatching {
        val posix = Files.getFileAttributeView(path, PosixFileAttributeView::class.java)
        if (posix != null) {
            // A directory keeps execute so its owner can still enter it.
            posix.setPermissions(
                PosixFilePermissions.fromString(if (directory) "rwx------" else "rw-------"),
            )
            return
        }

        // No mode bits: replace the ACL with a single entry granting the owner everything, and
        // for a directory let it be inherited by what is created inside.
        val acls = Files.getFileAttributeView(path, AclFileAttributeView::class.java) ?: return
        // The new list holds only this entry, so every other principal loses access, inherited
        // entries included.
        val mine = AclEntry.newBuilder()
            .setType(AclEntryType.ALLOW)
            .setPrincipal(acls.owner)
            .setPermissions(*AclEntryPermission.entries.toTypedArray())
        if (directory) {
            // Files and directories created inside inherit the owner entry.
            mine.setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
        }
        acls.acl = listOf(mine.build())
    }
}
