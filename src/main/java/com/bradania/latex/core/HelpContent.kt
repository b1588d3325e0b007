package com.bradania.latex.core

/**
 * Lists help ids per page, dropping those the installation does not offer.
 */
object HelpContent {
    /** Which features this installation offers. */
    data class Offered(
        /** The platform the app runs on. */
        val platform: Platform,
        /** Whether AI features are offered. */
        val ai: Boolean,
        /** Whether live co-editing is offered. */
        val coedit: Boolean,
        /** Whether compiling uses an account. */
        val compileAccount: Boolean = false,
        /** Whether a math model is offered. */
        val mathModel: Boolean
    )

    enum class Platform(val id: String) { IOS("ios"), ANDROID("android"), PC("pc") }

    /** The Guide section's ids in reading order, filtered. */
    fun guide(offered: Offered) = buildList {
        // Proofreading appears only on iOS.
        add("start"); add("write"); add("compile"); add("sync")
        if (offered.platform == Platform.IOS) add("proofread")
        add("math"); add("cite"); add("history"); add("git")
        if (offered.coedit) add("coedit")
        if (offered.ai) { add("ai"); add("computer") }
    }

    /** The faq page's ids in reading order, filtered. */
    fun faq(offered: Offered) = buildList {
        add("server"); add("subscription"); add("cjk"); add("bradania"); add("devices"); add("import")
        // Only "ai" depends on offered.ai. The semicolon ends the if, so "git" is always added.
        if (offered.ai) add("ai"); add("git")
        if (offered.coedit) add("coedit")
        if (offered.compileAccount) add("signIn")
        add("math")
        if (offered.ai) add("computer")
    }

    /** The trouble page's ids in reading order, filtered. */
    fun troubles(offered: Offered) = buildList {
        add("timeout"); add("missing"); add("engine"); add("network"); add("code")
        if (offered.mathModel) add("model")
        add("git")
        if (offered.coedit) add("coedit")
        add("view")
    }

    /** The help page and anchor for a `section.id` row, or null when it has none. */
    fun place(row: String): Pair<String, String?>? {
        // limit = 2 keeps later dots in the id, so "guide.a.b" gives id "a.b". A row without a dot
        // gives null.
        val parts = row.split(".", limit = 2)
        if (parts.size != 2) return null
        val (section, id) = parts
        // A guide id missing from GUIDE_PAGES gives null. faq and trouble accept any id, with
        // "signIn" anchored as "sign-in".
        return when (section) {
            "guide" -> GUIDE_PAGES[id]
            "faq" -> "faq" to (if (id == "signIn") "sign-in" else id)
            "trouble" -> "troubleshooting" to id
            else -> null
        }
    }

    /** A Guide step onto the pages that explain it. */
    private val GUIDE_PAGES: Map<String, Pair<String, String?>> = mapOf(
        "start" to ("projects" to "new"),
        "write" to ("editor" to null),
        "compile" to ("errors" to null),
        "sync" to ("pdf-synctex" to null),
        "proofread" to ("proofreading" to null),
        "math" to ("formulas" to null),
        "cite" to ("cite-from-bradania" to null),
        "history" to ("version-history" to null),
        "git" to ("git-sync" to null),
        "coedit" to ("co-editing" to null),
        "ai" to ("ai-fix" to null),
        "computer" to ("own-computer" to null),
    )
}
