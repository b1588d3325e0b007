/*
 * Tests the exchange of files between this app and its sibling apps through a shared folder. It
 * covers catalogue snapshots read from edition files, inbox items taken and then deleted, and the
 * file listing which item kinds this app accepts. It also covers citation marks and collection
 * links written and read back, and the rule that decides when a sibling-app notice is shown. Each
 * test builds its own state, either in the temporary folder or, for the notice rule, in an
 * in-memory map behind SettingsStore.
 */
package com.bradania.latex.core

import com.bradania.family.CitationMarks
import com.bradania.family.CollectionLinks
import com.bradania.family.FamilyPlatform
import com.bradania.family.InboxAccepts
import com.bradania.family.InboxItem
import com.bradania.family.PaperRef
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class FamilyTest {

    /**
     * JUnit fills this with a fresh temporary directory before each test; it stands for the shared
     * folder that every FamilyCatalog and FolderFamilyFiles here reads and writes.
     */
    @TempDir
    lateinit var family: File

    /**
     * Paths are relative to the shared folder, and missing parent directories are created first,
     * so nested paths such as latex/inbox/b.json can be written directly.
     */
    private fun write(path: String, text: String) =
        family.resolve(path).apply { parentFile.mkdirs() }.writeText(text)

    @Test
    fun catalogueInFamilyFolderIsReadIntoPapersWithCollections() {
        // The catalogue carries a field the reader does not know ("somethingNewer"), a paper with
        // no lastOpened, and a "sub" collection whose parent is "top" and which lists p1 a second
        // time.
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
        // refresh reads the edition files under latex/ into one snapshot; the check below is by
        // identity, so an unchanged folder must yield the very same object, not an equal copy.
        val snapshot = catalog.refresh()
        // Nothing changed on disk: the same snapshot comes back.
        assertSame(snapshot, catalog.refresh())

        // Papers come most recently opened first.
        assertEquals(listOf("two2002", "one2001", "three2003"), snapshot.papers.map { it.citeKey })
        // p3, which has no lastOpened, sorts after both opened papers. With subcollections, top's
        // p1 comes first, then sub's p2, and sub's own p1 is not repeated; without them only p1 is
        // left.
        val top = CollectionLinks.Link("mendeley", "g", "top", subcollections = true)
        assertEquals(listOf("p1", "p2"), snapshot.members(top)!!.map { it.paper.id })
        assertEquals(listOf("p1"), snapshot.members(top.copy(subcollections = false))!!.map { it.paper.id })
        // An unknown collection gives null rather than an empty list, which is why the calls above
        // use !!.
        assertNull(snapshot.members(top.copy(collection = "gone")))
        // An edition that does not decode contributes nothing.
        write("latex/library-read.json", "{ not json")
        // The undecodable library-read.json sits beside the good file, yet the refreshed
        // catalogues still hold only the one edition.
        assertEquals(listOf("mendeley"), catalog.refresh().catalogues.map { it.edition })
    }

    @Test
    fun inboxItemsAreTakenOldestFirstAndConsumed() {
        // One minimal paper is reused in all three files. The file names run against createdAt: b
        // is from 05-02, a from 05-03 and c from 05-01, so order must come from the timestamp.
        val paper = """{"id":"p1","libraryId":"g","citeKey":"one2001"}"""
        write("latex/inbox/b.json", """{"kind":"cite","createdAt":"2024-05-02T00:00:00Z","paper":$paper}""")
        write("latex/inbox/a.json", """{"kind":"quote","createdAt":"2024-05-03T00:00:00Z","paper":$paper,"text":"q","pageLabel":"iv"}""")
        // "telepathy" is not a known kind; although this is the oldest item, inbox() leaves it out
        // instead of failing.
        write("latex/inbox/c.json", """{"kind":"telepathy","createdAt":"2024-05-01T00:00:00Z","paper":$paper}""")
        val catalog = FamilyCatalog(FolderFamilyFiles.of(family))

        // Each entry pairs a handle, whose id is the file name without .json, with the decoded
        // item; CITE from b comes before QUOTE from a.
        val waiting = catalog.inbox()
        assertEquals(listOf(InboxItem.Kind.CITE, InboxItem.Kind.QUOTE), waiting.map { it.second.kind })
        assertEquals("iv", waiting[1].second.pageLabel)
        // consume takes the handle and deletes that item's file, so the next inbox() lists only
        // "a".
        catalog.consume(waiting[0].first)
        assertFalse(family.resolve("latex/inbox/b.json").exists())
        assertEquals(listOf("a"), catalog.inbox().map { it.first.id })

        // What this app tells the others it takes is rewritten only when the kinds change.
        val now = Instant.parse("2024-05-01T00:00:00Z")
        // With no existing text and reading on, change asks for a Write carrying
        // FamilyAccepts.KINDS. The same text five seconds later gives null, so a newer clock alone
        // causes no rewrite. Reading off asks for Remove, and undecodable text ("{") is answered
        // with a fresh Write.
        val written = FamilyAccepts.change(null, reading = true, now) as FamilyAccepts.Change.Write
        assertEquals(FamilyAccepts.KINDS, InboxAccepts.decode(written.text).kinds)
        assertNull(FamilyAccepts.change(written.text, reading = true, now.plusSeconds(5)))
        assertEquals(FamilyAccepts.Change.Remove, FamilyAccepts.change(written.text, reading = false, now))
        assertTrue(FamilyAccepts.change("{", reading = true, now) is FamilyAccepts.Change.Write)
    }

    @Test
    fun citationMarksAndLinksWrittenAreReadBack() {
        val files = FolderFamilyFiles.of(family)
        // As the assertion below shows, the parsed id keeps everything after the second colon,
        // "A:1".
        val ref = PaperRef.parse("zotero:L:A:1")!!
        // t0 carries 750 milliseconds, while firstCited reads back as exactly 10:00:00, so stored
        // times are cut to whole seconds.
        val t0 = Instant.parse("2024-05-01T10:00:00.750Z")
        val project = CitedMarks.Project("proj", "Thesis", t0, listOf(CitedMarks.Cited(ref, "smith2020")))
        // With no previous marks, updated builds fresh marks from the project's citations.
        // Encoding them, writing through the folder and decoding them must give back an equal
        // value.
        val marks = CitedMarks.updated(null, project, now = t0)
        files.write("cited-latex.json", marks.encode())

        val read = CitationMarks.decode(files.read("cited-latex.json")!!)
        assertEquals(marks, read)
        assertEquals("A:1", read.papers.single().ref.id)
        // Citing the same a day later changes nothing but the time, and keeps the first citation.
        val later = CitedMarks.updated(read, project, now = t0.plus(Duration.ofDays(1)))
        // changed reports false for this later copy, so a moved time alone is not a reason to
        // write the marks again.
        assertFalse(CitedMarks.changed(read, later))
        assertEquals(Instant.parse("2024-05-01T10:00:00Z"), later.papers.single().firstCited)
        // A project that cites nothing any more leaves no marks.
        val none = CitedMarks.updated(later, CitedMarks.Project("proj", "Thesis", t0, emptyList()), now = t0)
        assertTrue(none.papers.isEmpty() && none.projects.isEmpty())

        val link = CollectionLinks.Link("zotero", "L", "thesis", subcollections = false)
        // The two links differ only in subcollections; toWrite keeps just the later one, and
        // returns non-null because no links file exists yet.
        val links = FamilyLinks.toWrite(null, fileThere = false, listOf(link, link.copy(subcollections = true)), t0)!!
        files.write("links-latex.json", links.encode())
        val back = CollectionLinks.decode(files.read("links-latex.json")!!)
        assertEquals(listOf(link.copy(subcollections = true)), back.collections)
        // With the file present and the same link given in the other order a minute later, toWrite
        // returns null: there is nothing to write.
        assertNull(FamilyLinks.toWrite(back, fileThere = true, listOf(link.copy(subcollections = true), link), t0.plusSeconds(60)))
    }

    @Test
    fun familyNoticeIsDueOrQuietByItsRule() {
        val values = HashMap<String, String>()
        // Settings live in a plain map, and putString with null removes the key, so the record's
        // whole state is these strings.
        val record = BradaniaAppsRecord(object : SettingsStore {
            override fun string(key: String): String? = values[key]
            override fun putString(key: String, value: String?) {
                if (value == null) values.remove(key) else values[key] = value
            }
        })
        // listed gives the products offered on desktop. notice then chooses one id, or null, from
        // the record's counts, the blocked flag, the install time and now.
        val listed = record.listed(FamilyPlatform.DESKTOP)
        val now = Instant.parse("2024-06-01T00:00:00Z")
        val installedAt = now.minus(Duration.ofDays(30))
        // Defaults let each assertion vary one input at a time; the other two arguments stay
        // emptySet() and false throughout.
        fun notice(blocked: Boolean = false, installed: Instant = installedAt) =
            BradaniaApps.notice(listed, record, emptySet(), false, blocked, installed, now)?.product?.id

        // Four unlinked citations are below the rule's five; the fifth makes the notice due.
        record.observe("p", ReferenceHabits(false, 0, 3, BibOrigin.NONE))
        record.observe("p", ReferenceHabits(false, 4, 3, BibOrigin.NONE))
        assertNull(notice())
        record.observe("p", ReferenceHabits(false, 5, 3, BibOrigin.NONE))
        assertEquals("zotero", notice())
        // Quiet in the first week after install, while blocked, and for a week after anything spoke.
        assertNull(notice(installed = now.minus(Duration.ofDays(2))))
        assertNull(notice(blocked = true))
        // Six days ago still falls inside the quiet week, so isQuiet(now) is true and no new
        // notice is offered.
        record.noteOtherShown(now.minus(Duration.ofDays(6)))
        assertTrue(record.isQuiet(now))
        assertNull(notice())
        // A notice already shown stays through the quiet time, until it is closed.
        record.noteShown("zotero", now.minus(Duration.ofDays(1)))
        assertEquals("zotero", notice())
        record.close("zotero")
        assertNull(notice())

        // Projects from Mendeley turn the same counts to the Mendeley edition, once quiet is over.
        record.noteOtherShown(now.minus(Duration.ofDays(7)))
        record.observe("m", ReferenceHabits(false, 0, 11, BibOrigin.MENDELEY))
        assertEquals("mendeley", notice())
        // Turning the record off silences even the notice that was just due.
        record.enabled = false
        assertNull(notice())
    }
}
