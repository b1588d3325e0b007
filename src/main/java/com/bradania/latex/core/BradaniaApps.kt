package com.bradania.latex.core

import com.bradania.family.FamilyDownloadSystem
import com.bradania.family.FamilyNotice
import com.bradania.family.FamilyNoticeRule
import com.bradania.family.FamilyNoticeState
import com.bradania.family.FamilyNotices
import com.bradania.family.FamilyPlatform
import com.bradania.family.FamilyProduct
import com.bradania.family.FamilyProducts
import com.bradania.family.FamilyText
import com.bradania.family.FamilyTextField
import com.bradania.family.FamilyTextPrecedence
import java.time.Instant

// This app's bridge to the shared family engine: ``FamilyProducts`` and ``FamilyNotices``
// decide what the notice shows; this object supplies the app's own rules, counts and links.
object BradaniaApps {
    /** Which text wins when the bundled words and the engine's words disagree. */
    val PRECEDENCE: FamilyTextPrecedence = FamilyTextPrecedence.BUNDLED_WINS

    /** This app's slug. */
    const val CURRENT = "latex"

    /** The event names this app counts under, as written to the ledger. */
    enum class Event(val wire: String) {
        /** A cite key with no linked entry. */
        CITE_UNLINKED("citeUnlinked"),

        /** The number of bib entries in a project. */
        BIB_ENTRIES("bibEntries"),
    }

    /** Notice rules per product: both reference-manager editions share the same thresholds. */
    val rules: Map<String, List<FamilyNoticeRule>> = run {
        // One list serves both keys, so a change to these minimums applies to Zotero and Mendeley
        // alike.
        val references = listOf(
            FamilyNoticeRule(Event.CITE_UNLINKED.wire, minimum = 5),
            FamilyNoticeRule(Event.BIB_ENTRIES.wire, minimum = 11),
        )
        mapOf(
            "zotero" to references,
            "mendeley" to references,
        )
    }

    /** Android packages of products still to come. */
    val ANDROID_PACKAGES_TO_COME = listOf("com.bradania.check")

    /** The products bundled with this app, with this app's rules applied. */
    val bundled: List<FamilyProduct> get() = FamilyProducts.bundled(rules)

    /** The counts in the ledger's own language: orphan cite keys as given, and the largest
     *  entry count among the projects that are not linked (0 when there is none). */
    fun counts(citeUnlinked: Int, projects: List<ReferenceHabits>): Map<String, Int> {
        // Only unlinked projects count, and the largest one is taken, not the sum. For entries 4
        // (unlinked), 20 (linked) and 12 (unlinked), this gives 12. An empty list or all-linked
        // projects give 0.
        val bibEntries = projects.filter { !it.linked }.maxOfOrNull { it.entries } ?: 0
        return mapOf(
            Event.CITE_UNLINKED.wire to citeUnlinked,
            Event.BIB_ENTRIES.wire to bibEntries,
        )
    }

    /** The edition the user's projects point at: Mendeley if any project came from it,
     *  Zotero otherwise. */
    fun edition(projects: List<ReferenceHabits>): String =
        if (projects.any { it.origin == BibOrigin.MENDELEY }) "mendeley" else "zotero"

    /** The listed products minus the edition that does not fit the user's projects
     *  (see ``edition``). */
    fun candidates(listed: List<FamilyProduct>, projects: List<ReferenceHabits>): List<FamilyProduct> {
        // Exactly one edition is always dropped. With no projects, the edition is "zotero", so
        // "mendeley" is removed.
        val other = if (edition(projects) == "mendeley") "zotero" else "mendeley"
        return listed.filter { it.id != other }
    }

    /** The drawer notice, evaluated against the caller's own facts. A reference app counts as
     *  present when the notice is blocked, Bradania is already on the device, or one of
     *  ``REFERENCE_APPS`` is installed. */
    fun notice(
        listed: List<FamilyProduct>,
        record: BradaniaAppsRecord,
        installed: Set<String>,
        bradaniaOnDevice: Boolean,
        blocked: Boolean,
        installedAt: Instant,
        now: Instant,
    ): FamilyNotice? {
        // Read once and reused, so the candidates and the counts see the same projects.
        val projects = record.projects()
        // These ids come from every listed product, not just the candidates, so shown and
        // dismissed times are looked up for the dropped edition too.
        val productIds = listed.map { it.id }
        return FamilyNotices.current(candidates(listed, projects), FamilyNoticeState(
            enabled = record.enabled,
            referenceOnDevice = blocked || bradaniaOnDevice || installed.any { it in REFERENCE_APPS },
            counts = counts(record.citeUnlinked, projects),
            installed = installed,
            shownAt = record.shownAt(productIds),
            dismissedAt = record.closed(productIds),
            userInstalledAt = installedAt,
            lastFilesAt = record.lastShownAt,
            now = now,
        ))
    }

    /** Ids of the reference apps whose presence counts as a reference manager on the device. */
    val REFERENCE_APPS: Set<String> = setOf("zotero", "mendeley", "read")

    /** One desktop system per supported OS name; anything else gets `null`. */
    fun downloadSystem(os: String): FamilyDownloadSystem? = when (os) {
        "linux" -> FamilyDownloadSystem.LINUX
        "macos" -> FamilyDownloadSystem.MAC
        "windows" -> FamilyDownloadSystem.WINDOWS
        "android" -> FamilyDownloadSystem.ANDROID
        else -> null
    }

    /** The Google Play store page of [packageName]. */
    fun playUrl(packageName: String): String =
        "https://play.google.com/store/apps/details?id=$packageName"

    /** How to reach [product] from [platform]. On Android: open it when installed, else Play
     *  (when the build sells through Play), the product's own Android page, or Play as the
     *  fallback. On desktop: here when installed, else the download page for [system].
     *  iOS has no way. */
    fun way(
        product: FamilyProduct,
        platform: FamilyPlatform,
        installed: Boolean,
        sellsThroughPlay: Boolean = false,
        system: FamilyDownloadSystem? = null,
    ): Way {
        val pkg = product.androidPackage
        return when (platform) {
            FamilyPlatform.ANDROID -> when {
                // OPEN needs a package to launch, so an installed product without one falls
                // through to the branches below.
                installed && pkg != null -> Way(Way.Kind.OPEN)
                // Order matters here. Play wins over the product's own Android page only when this
                // build sells through Play. Otherwise the page comes first, and Play is only the
                // fallback when there is no page.
                sellsThroughPlay && pkg != null -> Way(Way.Kind.PLAY, playUrl(pkg))
                product.androidPage != null -> Way(Way.Kind.WEB, product.androidPage)
                pkg != null -> Way(Way.Kind.PLAY, playUrl(pkg))
                else -> Way(Way.Kind.NONE)
            }
            FamilyPlatform.DESKTOP -> if (installed) {
                Way(Way.Kind.HERE)
            } else {
                // No [system], or no desktop page for it, gives NONE rather than a link.
                system?.let { product.desktopPage(it) }?.let { Way(Way.Kind.WEB, it) } ?: Way(Way.Kind.NONE)
            }
            FamilyPlatform.IOS -> Way(Way.Kind.NONE)
        }
    }

    /** A product's text for [field], falling back to this app's own table
     *  (``BradaniaAppsWords``). */
    fun text(product: FamilyProduct, field: FamilyTextField, texts: Texts): String =
        product.text(field, FamilyText.languageKeys(texts.language.id), PRECEDENCE) {
            // This runs only when the product gives no text under [PRECEDENCE] for the requested
            // language keys.
            BradaniaAppsWords.text(product.id, it, texts)
        }

    /** One way to leave the page: its [kind] and, where there is one, the [url] to open. */
    data class Way(val kind: Kind, val url: String? = null) {
        enum class Kind { OPEN, PLAY, WEB, HERE, NONE }
    }
}
