/*
 * Tests the on-disk version history. ProjectHistory records file contents for one project through
 * HistoryStore, which keeps each distinct content once under objects/ and a journal of versions
 * per project. The tests also cover restoring a version, pruning by age and by total size, and
 * refusing to write into a store whose format.json declares a later layout. Each test starts from
 * a fresh temporary root, and objects() counts the stored content files to show sharing and
 * pruning.
 */
package com.bradania.latex.core

import java.io.File
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HistoryTest {
    @TempDir lateinit var root: File

    /**
     * Counts every file below objects/, which is the number of distinct contents stored.
     */
    private fun objects(): List<File> = root.resolve("objects").walkTopDown().filter { it.isFile }.toList()

    @Test
    fun `records versions and stores unchanged content once`() {
        val history = ProjectHistory(HistoryStore(root), "p1")
        val v1 = "\\section{One}".toByteArray()
        val v2 = "\\section{Two}".toByteArray()

        // Recording the same bytes again for the same path makes no new version and returns null,
        // even under a different reason.
        val first = assertNotNull(history.record("main.tex", v1, HistoryStore.Reason.OPEN))
        assertNull(history.record("main.tex", v1, HistoryStore.Reason.SAVE))
        // The same bytes under another name share the stored object.
        assertEquals(first.contentID, history.record("copy.tex", v1, HistoryStore.Reason.OPEN)?.contentID)
        // Three record calls so far, but only one distinct content, so only one object exists.
        assertEquals(1, objects().size)
        assertNotNull(history.record("main.tex", v2, HistoryStore.Reason.SAVE))
        // An autosave right after a save is not kept.
        assertNull(history.record("main.tex", "\\section{Three}".toByteArray(), HistoryStore.Reason.SAVE, coalesce = true))

        // The journal reads back in a new store.
        val reopened = ProjectHistory(HistoryStore(root), "p1")
        val versions = reopened.versions("main.tex")
        // Versions come newest first: the v2 save, then the v1 open. The calls that returned null
        // left no entries.
        assertEquals(listOf(HistoryStore.Reason.SAVE, HistoryStore.Reason.OPEN), versions.map { (it.origin as FileVersion.Origin.Device).reason })
        assertContentEquals(v2, reopened.contents(versions[0]))
        // The overload on a list of sources reads the same content as the history itself.
        assertContentEquals(v1, listOf<VersionSource>(reopened).contents(versions[1]))
        assertEquals(2, objects().size)
    }

    @Test
    fun `restores a version and records a compiled snapshot`(@TempDir project: File) {
        val history = ProjectHistory(HistoryStore(root), "p1")
        val old = assertNotNull(history.record("main.tex", "old".toByteArray(), HistoryStore.Reason.SAVE))
        history.record("main.tex", "saved".toByteArray(), HistoryStore.Reason.SAVE)

        // restore is given the old contents, the old version and the current text "edited". It
        // records "edited" first and then "old", so the list reads old, edited, saved, old, newest
        // first, and the new version's origin carries the old version's time.
        val restored = assertNotNull(history.restore("main.tex", history.contents(old), old, "edited".toByteArray()))
        assertEquals(FileVersion.Origin.Device(HistoryStore.Reason.RESTORE, old.at), restored.origin)
        val versions = history.versions("main.tex")
        assertEquals(listOf("old", "edited", "saved", "old"), versions.map { history.contents(it).decodeToString() })

        project.resolve("main.tex").writeText("\\input{a}")
        project.resolve("a.tex").writeText("A")
        project.resolve("main.log").writeText("log")
        // From root "main", the snapshot yields main.tex and the \input a.tex but not main.log,
        // and record returns 2.
        assertEquals(2, history.record(ProjectSnapshot.read(project, "main").files, HistoryStore.Reason.COMPILE))
        assertEquals(HistoryStore.Reason.COMPILE, (history.versions("a.tex").single().origin as FileVersion.Origin.Device).reason)
    }

    @Test
    fun `prunes by age and by size`() {
        // Times are plain epoch seconds, so one day is 86,400.
        val day = 86_400L
        val t0 = 1_000_000_000L
        val store = HistoryStore(root, HistoryStore.Limits(days = 1, bytes = 1L shl 20))
        store.record("p1", "a.tex", "old".toByteArray(), HistoryStore.Reason.SAVE, now = t0)
        // Recording two days later prunes what is older than a day, object included.
        store.record("p1", "a.tex", "new".toByteArray(), HistoryStore.Reason.SAVE, now = t0 + 2 * day)
        assertEquals(listOf(t0 + 2 * day), store.versions("p1", "a.tex").map { it.at })
        assertEquals(1, objects().size)

        // Incompressible blobs of 1000 bytes: only the newest two fit in 2500 bytes. A blob two
        // projects share counts once.
        val random = Random(5)
        // The fixed seed makes the three blobs the same on every run.
        val blobs = List(3) { random.nextBytes(1000) }
        val t1 = t0 + 2 * day + 10
        blobs.forEachIndexed { i, b -> store.record("p2", "b.tex", b, HistoryStore.Reason.SAVE, now = t1 + i) }
        store.record("p3", "c.tex", blobs[2], HistoryStore.Reason.SAVE, now = t1 + 3)
        // Pruning under 2500 bytes removes p1's "new" even though it is only 14 seconds old, so
        // size, not age, removed it. It goes first, then p2's first blob, leaving blobs 1 and 2
        // (about 2000 bytes). p3 shares blob 2's object, so it costs nothing extra.
        store.limits = HistoryStore.Limits(days = 1, bytes = 2500)
        store.prune(now = t1 + 4)
        assertEquals(listOf(t1 + 2, t1 + 1), store.versions("p2", "b.tex").map { it.at })
        assertEquals(listOf(t1 + 3), store.versions("p3", "c.tex").map { it.at })
        assertEquals(emptyList(), store.versions("p1", "a.tex"))
        assert(store.usage() <= 2500)
        assertEquals(2, objects().size)
    }

    @Test
    fun `a later layout is left alone and damaged bytes are reported`() {
        val store = HistoryStore(root)
        val v = assertNotNull(store.record("p1", "a.tex", "text".toByteArray(), HistoryStore.Reason.SAVE))
        // The object file for v is overwritten with packed bytes of different content, so reading
        // v's hash raises Damaged.
        root.resolve(HistoryStore.objectPath(v.sha256)).writeBytes(HistoryStore.pack("other".toByteArray()))
        assertFailsWith<HistoryError.Damaged> { store.contents(v.sha256) }

        // Once format.json says version 2, a new store makes no record, refuses to read, and
        // leaves the project journal in place on remove.
        root.resolve("format.json").writeText("""{"version":2}""")
        val later = HistoryStore(root)
        assertNull(later.record("p1", "a.tex", "more".toByteArray(), HistoryStore.Reason.SAVE))
        assertFailsWith<HistoryError.LaterFormat> { later.contents(v.sha256) }
        later.remove("p1")
        assert(root.resolve("projects/p1.jsonl").isFile)
    }
}
