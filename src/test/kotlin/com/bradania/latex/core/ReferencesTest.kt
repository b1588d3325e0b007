package com.bradania.latex.core

import com.bradania.family.Catalogue
import com.bradania.family.CollectionLinks
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReferencesTest {

    /** A catalogue as the Zotero edition writes it. */
    private val catalogue = Catalogue.decode(
        """
        {"edition":"zotero","updatedAt":"2024-05-01T10:00:00Z",
         "papers":[
          {"id":"A1","libraryId":"L","title":"Attention Is All You Need In Practice","authors":["Smith, Ann"],
           "year":2020,"doi":"10.1/aaa","citeKey":"smith2020",
           "bibtex":"@inproceedings{smith2020, title = {Attention Is All You Need In Practice}, booktitle = {Proc.}}"},
          {"id":"B2","libraryId":"L","title":"Bayesian Methods for Everyone Today","authors":["Jones, Bob","Lee, Cy"],
           "year":2021,"citeKey":"jones2021"},
          {"id":"C3","libraryId":"L","title":"Cold Fusion Demonstrated Conclusively","authors":["Fleisch, Mo"],
           "year":1989,"citeKey":"fleisch1989",
           "notices":[{"kind":"retraction","url":"https://notices.example/c3"}]},
          {"id":"D4","libraryId":"L","title":"Datasets Nobody Cited At All Yet","year":2022,"citeKey":"doe2022"}
         ],
         "collections":[{"library":"L","id":"thesis","papers":["A1","B2"]}]}
        """.trimIndent(),
    )
    private val snapshot = CatalogSnapshot(listOf(catalogue))

    @Test
    fun citeKeysResolveAgainstBibAndCatalogue() {
        val tex = "\\cite{smith2020} \\citep[p.~3]{jones2021} \\cite{fleisch1989,nowhere} % \\cite{doe2022}"
        val bib = """
            @article{smith2020, title = {Attention Is All You Need In Practice}, doi = {10.1/aaa}, year = {2019}}
            @article{fleisch1989, title = {Cold Fusion Demonstrated Conclusively}, year = {1989}}
        """.trimIndent()
        val findings = Citations.check(listOf(tex), listOf("refs.bib" to bib), snapshot.resolver)
        val byKey = findings.associateBy { it.key }

        // Found in both, smith2020 raises nothing; commented-out citations are not cited.
        assertEquals(setOf("fleisch1989", "jones2021", "nowhere"), byKey.keys)
        // Retracted papers are flagged first, with the notice's address.
        assertEquals(Citations.Finding.Kind.RETRACTED, findings.first().kind)
        assertEquals("https://notices.example/c3", byKey.getValue("fleisch1989").url)
        // In the catalogue but missing from the .bib: named from the catalogue.
        val missing = byKey.getValue("jones2021")
        assertEquals(Citations.Finding.Kind.NOT_IN_BIB, missing.kind)
        assertEquals("Bayesian Methods for Everyone Today", missing.title)
        assertEquals("zotero:L:B2", missing.ref.toString())
        // Neither in the .bib nor the catalogue.
        assertEquals(Citations.Finding.Kind.NOT_IN_BIB, byKey.getValue("nowhere").kind)
        assertNull(byKey.getValue("nowhere").ref)
        // Found by key and DOI, but the year disagrees only once the entry is pinned to the paper.
        assertFalse(findings.any { it.kind == Citations.Finding.Kind.MISMATCH })
        val pinned = bib.replace("year = {2019}", "year = {2019}, bradania = {zotero:L:A1}")
        val mismatch = Citations.check(listOf(tex), listOf("refs.bib" to pinned), snapshot.resolver)
            .single { it.kind == Citations.Finding.Kind.MISMATCH }
        assertEquals(listOf(Citations.Mismatch.Field(Citations.Mismatch.Field.Name.YEAR, "2019", "2020")), mismatch.mismatch?.fields)
        assertEquals("refs.bib", mismatch.mismatch?.file)
    }

    @Test
    fun keyIndexFindsThePaperOrAFreeKey() {
        val smith = snapshot.papers.single { it.citeKey == "smith2020" }
        // Another paper holds the key: the next free suffix is offered.
        val other = BibTeX.parse("@article{Smith2020, title = {Something Else Entirely Different}} @misc{smith2020a, title = {x}}")
        assertEquals(ReferenceKeys.Resolved("smith2020b", false), ReferenceKeys.Index(other).resolve(smith))
        // The same paper under another key, known by its DOI.
        val same = BibTeX.parse("@article{mine, doi = {https://doi.org/10.1/AAA}}")
        assertEquals(ReferenceKeys.Resolved("mine", true), ReferenceKeys.Index(same).resolve(smith))
        // The entry written for a paper is pinned to it and reads back as the same paper.
        val written = BibTeX.parse(ReferenceKeys.entry(smith, "k")).single()
        assertEquals("inproceedings", written.type)
        assertEquals(smith.ref, ReferenceKeys.ref(written))
        assertEquals(PaperMatch.SAME, PaperMatch.of(written, smith))
        assertEquals("aa", ReferenceKeys.suffix(27))
    }

    @Test
    fun managedBibliographyRendersCitedCataloguePapers() {
        val link = CollectionLinks.Link("zotero", "L", "thesis", subcollections = false)
        val members = snapshot.members(link)!!
        val rendered = ManagedBibliography.render(null, emptyList(), members, snapshot::paper, emptySet(), listOf("Managed"))
        assertEquals(listOf("jones2021", "smith2020"), rendered.keys)
        assertTrue(rendered.text.startsWith("% Managed\n\n@"))
        val entries = BibTeX.parse(rendered.text).associateBy { it.key }
        assertEquals("2021", entries.getValue("jones2021").year)
        assertEquals("10.1/aaa", entries.getValue("smith2020").doi)

        // A cited catalogue paper outside the collection keeps its entry; an uncited one goes.
        val fleisch = snapshot.papers.single { it.citeKey == "fleisch1989" }
        val doe = snapshot.papers.single { it.citeKey == "doe2022" }
        val edited = rendered.text + "\n" + ReferenceKeys.entry(fleisch, "fleisch1989") + "\n" + ReferenceKeys.entry(doe, "doe2022") + "\n"
        val again = ManagedBibliography.render(edited, emptyList(), members, snapshot::paper, setOf("fleisch1989"), listOf("Managed"))
        assertEquals(listOf("fleisch1989", "jones2021", "smith2020"), again.keys)
        // A paper another .bib already holds is not written again.
        val personal = BibTeX.parse("@article{mine, doi = {10.1/aaa}}")
        assertEquals(listOf("jones2021"), ManagedBibliography.render(null, personal, members, snapshot::paper, emptySet(), emptyList()).keys)

        // An unchanged render is recognised as ours; an edit, or nothing, is not.
        val sha = ManagedBibliography.sha256(rendered.text)
        val same = ManagedBibliography.render(rendered.text, emptyList(), members, snapshot::paper, emptySet(), listOf("Managed"))
        assertEquals(rendered.text, same.text)
        assertEquals(ManagedBibliography.DiskState.OURS, ManagedBibliography.state(same.text.toByteArray(), sha))
        assertEquals(ManagedBibliography.DiskState.EDITED_BY_HAND, ManagedBibliography.state((rendered.text + "%").toByteArray(), sha))
        assertEquals(ManagedBibliography.DiskState.ABSENT, ManagedBibliography.state(" \n".toByteArray(), sha))
    }
}
