package com.bradania.family

/** The apps of the family, by the [id] their files are named with. */
enum class FamilyEdition(val id: String, val androidPackage: String) {
    ZOTERO("zotero", "com.bradania.zotero"),
    MENDELEY("mendeley", "com.bradania.mendeley"),
    READ("read", "com.bradania.read"),
    LATEX("latex", "com.bradania.latex");

    companion object {
        /** The edition an Android package belongs to, or null for any other package. */
        fun ofPackage(pkg: String?): FamilyEdition? = entries.firstOrNull { it.androidPackage == pkg }
    }
}
