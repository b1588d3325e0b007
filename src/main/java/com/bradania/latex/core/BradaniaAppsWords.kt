/*
 * Maps a family product id and text field to this app's copy: the Zotero and Mendeley names are
 * fixed strings, the rest come from the given Texts, and any pair not listed returns null.
 */
package com.bradania.latex.core

import com.bradania.family.FamilyTextField

/**
 * This rubric's copy for the family products' text fields; null where it has
 * none.
 */
object BradaniaAppsWords {

    fun text(id: String, field: FamilyTextField, t: Texts): String? {
        // Any id other than "mendeley" yields "Zotero", but the value is only used by the shared
        // ADDS row for zotero and mendeley, so "read" never reaches it.
        val platform = if (id == "mendeley") "Mendeley" else "Zotero"
        // Matching on the id-field Pair relies on Pair equality, so "read" with REASON falls to
        // null, as do unknown ids.
        return when (id to field) {
            "zotero" to FamilyTextField.NAME -> "Bradania for Zotero"
            "mendeley" to FamilyTextField.NAME -> "Bradania for Mendeley"
            "read" to FamilyTextField.NAME -> t.bradaniaReadName
            "zotero" to FamilyTextField.LINE -> t.bradaniaZoteroLine
            "mendeley" to FamilyTextField.LINE -> t.bradaniaMendeleyLine
            "read" to FamilyTextField.LINE -> t.bradaniaReadLine
            "zotero" to FamilyTextField.ADDS, "mendeley" to FamilyTextField.ADDS -> t.bradaniaAdds(platform)
            "read" to FamilyTextField.ADDS -> t.bradaniaReadAdds
            "zotero" to FamilyTextField.PRICE, "mendeley" to FamilyTextField.PRICE -> t.bradaniaPriceTerms
            "read" to FamilyTextField.PRICE -> t.bradaniaReadPriceTerms
            "zotero" to FamilyTextField.REASON -> t.bradaniaZoteroReason
            "mendeley" to FamilyTextField.REASON -> t.bradaniaMendeleyReason
            else -> null
        }
    }
}
