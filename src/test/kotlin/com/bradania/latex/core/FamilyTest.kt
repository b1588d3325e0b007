package com.bradania.latex.core

import com.bradania.family.CitationMarks
import com.bradania.family.CollectionLinks
import com.bradania.family.FamilyNoticeRule
import com.bradania.family.FamilyNoticeState
import com.bradania.family.FamilyNotices
import com.bradania.family.FamilyProducts
import com.bradania.family.InboxItem
import com.bradania.family.PaperRef
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class FamilyTest {

    @TempDir
    lateinit var family: File

    private fun write(path: String, text: String) =
        family.resolve(path).apply { parentFile.mkdirs() }.writeText(text)

    @Test
    fun catalogueInFamilyFolderIsReadIntoPapersWithCollections() {
        write(
            "latex/library-mendeley.json",
            """
            {"edition":"mendeley","updatedAt":"2024-05-02T08:00:00Z","somethingNewer":1,
             "papers":[
              {"id":"p1","libraryId":"g","title":"One","citeKey":"one2001","lastOpened":"2024-05-01T00:00:00Z"},
              {"id":"p2","libraryId":"g","title":"Two","citeKey":"two2002","lastOpened":"2024-05-02T00:00:00Z"},
              {"id":"p3","libraryId":"g","title":"Three","citeKey":"three2003"}
             ],
             "collections":[
              {"library":"g","id":"top","papers":["p1"]},
              {"library":"g","id":"sub","papers":["p2","p1"],"parent":"top"}
             ]}
            """.trimIndent(),
        )
        val catalog = FamilyCatalog(FolderFamilyFiles.of(family))
        val snapshot = catalog.refresh()
        // Nothing changed on disk: the same snapshot comes back.
        assertSame(snapshot, catalog.refresh())

        // Papers come most recently opened first.
        assertEquals(listOf("two2002", "one2001", "three2003"), snapshot.papers.map { it.citeKey })
        val top = CollectionLinks.Link("mendeley", "g", "top", subcollections = true)
        assertEquals(listOf("p1", "p2"), snapshot.members(top)!!.map { it.paper.id })
        assertEquals(listOf("p1"), snapshot.members(top.copy(subcollections = false))!!.map { it.paper.id })
        assertNull(snapshot.members(top.copy(collection = "gone")))
        // An edition that does not decode contributes nothing.
        write("latex/library-read.json", "{ not json")
        assertEquals(listOf("mendeley"), catalog.refresh().catalogues.map { it.edition })
    }

    @Test
    fun inboxItemsAreTakenOldestFirstAndConsumed() {
        val paper = """{"id":"p1","libraryId":"g","citeKey":"one2001"}"""
        write("latex/inbox/b.json", """{"kind":"cite","createdAt":"2024-05-02T00:00:00Z","paper":$paper}""")
        write("latex/inbox/a.json", """{"kind":"quote","createdAt":"2024-05-03T00:00:00Z","paper":$paper,"text":"q","pageLabel":"iv"}""")
        write("latex/inbox/c.json", """{"kind":"telepathy","createdAt":"2024-05-01T00:00:00Z","paper":$paper}""")
        val catalog = FamilyCatalog(FolderFamilyFiles.of(family))

        val waiting = catalog.inbox()
        assertEquals(listOf(InboxItem.Kind.CITE, InboxItem.Kind.QUOTE), waiting.map { it.second.kind })
        assertEquals("iv", waiting[1].second.pageLabel)
        catalog.consume(waiting[0].first)
        assertFalse(family.resolve("latex/inbox/b.json").exists())
        assertEquals(listOf("a"), catalog.inbox().map { it.first.id })
    }

    @Test
    fun citationMarksAndLinksWrittenAreReadBack() {
        val files = FolderFamilyFiles.of(family)
        val ref = PaperRef.parse("zotero:L:A:1")!!
        val t0 = Instant.parse("2024-05-01T10:00:00.750Z")
        val project = CitedMarks.Project("proj", "Thesis", t0, listOf(CitedMarks.Cited(ref, "smith2020")))
        val marks = CitedMarks.updated(null, project, now = t0)
        files.write("cited-latex.json", marks.encode())

        val read = CitationMarks.decode(files.read("cited-latex.json")!!)
        assertEquals(marks, read)
        assertEquals("A:1", read.papers.single().ref.id)
        // Citing the same a day later changes nothing but the time, and keeps the first citation.
        val later = CitedMarks.updated(read, project, now = t0.plus(Duration.ofDays(1)))
        assertFalse(CitedMarks.changed(read, later))
        assertEquals(Instant.parse("2024-05-01T10:00:00Z"), later.papers.single().firstCited)
        // A project that cites nothing any more leaves no marks.
        val none = CitedMarks.updated(later, CitedMarks.Project("proj", "Thesis", t0, emptyList()), now = t0)
        assertTrue(none.papers.isEmpty() && none.projects.isEmpty())

        val link = CollectionLinks.Link("zotero", "L", "thesis", subcollections = false)
        val links = FamilyLinks.toWrite(null, fileThere = false, listOf(link, link.copy(subcollections = true)), t0)!!
        files.write("links-latex.json", links.encode())
        val back = CollectionLinks.decode(files.read("links-latex.json")!!)
        assertEquals(listOf(link.copy(subcollections = true)), back.collections)
        assertNull(FamilyLinks.toWrite(back, fileThere = true, listOf(link.copy(subcollections = true), link), t0.plusSeconds(60)))
    }

    @Test
    fun familyNoticeIsDueOrQuietByItsRule() {
        val products = FamilyProducts.listed(
            FamilyProducts.bundled(mapOf("zotero" to listOf(FamilyNoticeRule("citeUnlinked", 5)))),
            "latex",
            com.bradania.family.FamilyPlatform.DESKTOP,
        )
        val now = Instant.parse("2024-06-01T00:00:00Z")
        val state = FamilyNoticeState(
            enabled = true, referenceOnDevice = false, counts = mapOf("citeUnlinked" to 4),
            installed = emptySet(), shownAt = emptyMap(), dismissedAt = emptySet(),
            userInstalledAt = now.minus(Duration.ofDays(30)), lastFilesAt = null, now = now,
        )
        // Below the rule's minimum nothing is due; at it, the product's notice is.
        assertNull(FamilyNotices.current(products, state))
        val due = state.copy(counts = mapOf("citeUnlinked" to 5))
        assertEquals("zotero", FamilyNotices.current(products, due)?.product?.id)
        // Quiet for a week after anything was shown, and after this app was installed.
        assertNull(FamilyNotices.current(products, due.copy(lastFilesAt = now.minus(Duration.ofDays(6)))))
        assertNotNull(FamilyNotices.current(products, due.copy(lastFilesAt = now.minus(Duration.ofDays(7)))))
        assertNull(FamilyNotices.current(products, due.copy(userInstalledAt = now.minus(Duration.ofDays(2)))))
        // A notice already shown stays through the quiet time, until closed.
        val shown = due.copy(shownAt = mapOf("zotero" to now.minus(Duration.ofDays(1))), lastFilesAt = now.minus(Duration.ofDays(1)))
        assertEquals("zotero", FamilyNotices.current(products, shown)?.product?.id)
        assertNull(FamilyNotices.current(products, shown.copy(dismissedAt = setOf("zotero"))))
        // Silenced when off, when a reference manager is there, or when installed.
        assertNull(FamilyNotices.current(products, due.copy(enabled = false)))
        assertNull(FamilyNotices.current(products, due.copy(referenceOnDevice = true)))
        assertNull(FamilyNotices.current(products, due.copy(installed = setOf("zotero"))))
    }
}
