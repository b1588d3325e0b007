package com.bradania.latex.core

/**
 * ZIP read/write.
 *
 * Reading enforces path safety: backslashes are normalized to '/', and
 * absolute paths, `..` segments and ':' are rejected; the total unpacked
 * size is limited.
 */
object ZipIO {
    class UnsafePath(path: String) : Exception("unsafe path in zip: $path")
    class TooLarge : Exception("zip too large")

    class Entry(val path: String, val data: ByteArray)

    fun write(entries: List<Entry>): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(out).use { zip ->
            for (e in entries) {
                zip.putNextEntry(java.util.zip.ZipEntry(e.path))
                zip.write(e.data)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    fun read(data: ByteArray, maxBytes: Long = 1L shl 30): List<Entry> {
        val out = mutableListOf<Entry>()
        var total = 0L
        java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(data)).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                // Backslashes are normalized before the checks, so "a\..\b" is split into segments
                // and rejected like "a/../b".
                val path = e.name.replace('\\', '/')
                // Directory entries, "a/" or "a\", are skipped, so an empty folder yields no Entry.
                if (path.endsWith('/')) continue
                if (path.startsWith("/") ||
                    path.split('/').any { it == ".." } ||
                    path.contains(':')) throw UnsafePath(path)
                val buf = java.io.ByteArrayOutputStream()
                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val n = zip.read(chunk)
                    if (n < 0) break
                    total += n
                    // The sum counts unpacked bytes and is checked as each chunk is
                    // read; the default 1L shl 30 is 1 GiB.
                    if (total > maxBytes) throw TooLarge()
                    buf.write(chunk, 0, n)
                }
                out.add(Entry(path, buf.toByteArray()))
            }
        }
        return out
    }
}
