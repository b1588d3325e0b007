package com.bradania.latex.core

import com.bradania.family.FamilyNotices
import com.bradania.family.FamilyPlatform
import com.bradania.family.FamilyProduct
import com.bradania.family.FamilyProductList
import com.bradania.family.FamilyProducts
import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * What this host keeps about the rest of the family on this device: whether
 * notices are enabled at all, when each product was first shown or closed,
 * the citing habits of each project, and the last catalogue heard.
 *
 * A missing or unreadable `"family.notices.enabled"` reads as enabled.
 */
class BradaniaAppsRecord(val store: SettingsStore) {

    /** The keys, named once. Per-product keys are built with [shownAt] and
     * [closed]. */
    object Keys {
        /**
         * Holds the text "true" or "false". Any other value reads as enabled.
         */
        const val ENABLED = "family.notices.enabled"
        const val LAST_SHOWN_AT = "family.notices.lastShownAt"
        const val CITE_UNLINKED = "family.signals.citeUnlinked"
        const val PROJECTS = "family.signals.projects"
        const val REMOTE = "family.catalog.remote"
        const val CHECKED_AT = "family.catalog.checkedAt"
        const val INSTALLED_AT = "family.installedAt"
        fun shownAt(id: String) = "family.notice.shownAt.$id"
        fun closed(id: String) = "family.notice.closed.$id"
    }

    // --- On this device: whether it speaks at all ---

    var enabled: Boolean
        // Default ON. The raw "false"/"true" is stored, not a delete-on-default.
        get() = store.string(Keys.ENABLED)?.toBooleanStrictOrNull() ?: true
        set(value) = store.putString(Keys.ENABLED, value.toString())

    // --- When a notice was last shown ---

    val lastShownAt: Instant?
        get() = instant(Keys.LAST_SHOWN_AT)

    // --- On this device: when it greeted each product ---

    /** When each of [ids] was first shown, only where there was one. */
    fun shownAt(ids: List<String>): Map<String, Instant> =
        ids.mapNotNull { id -> instant(Keys.shownAt(id))?.let { id to it } }.toMap()

    /** The products among [ids] that the user closed. */
    fun closed(ids: List<String>): Set<String> =
        ids.filterTo(mutableSetOf()) { store.string(Keys.closed(it)) == "true" }

    /** Something spoke for [id] at [now]. Only the first appearance is
     * recorded, together with the clock of the last notice; a product that
     * was already shown changes nothing. */
    fun noteShown(id: String, now: Instant = Instant.now()) {
        // The stamp already existing makes this idempotent: a repeat call moves neither the
        // per-product time nor the last-shown clock.
        if (store.string(Keys.shownAt(id)) != null) return
        store.putString(Keys.shownAt(id), now.toString())
        store.putString(Keys.LAST_SHOWN_AT, now.toString())
    }

    /** Something ELSE spoke (the changelog): only the clock moves. */
    fun noteOtherShown(now: Instant = Instant.now()) {
        store.putString(Keys.LAST_SHOWN_AT, now.toString())
    }

    /** The user closed [id]. */
    fun close(id: String) {
        store.putString(Keys.closed(id), "true")
    }

    /** Presentation sugar over the one decision rule [FamilyNotices.isQuiet]. */
    fun isQuiet(now: Instant = Instant.now()): Boolean =
        FamilyNotices.isQuiet(lastShownAt, now)

    /** The recorded install time; stamped with [now] when missing. */
    fun installedAt(now: Instant = Instant.now()): Instant =
        instant(Keys.INSTALLED_AT) ?: now.also { store.putString(Keys.INSTALLED_AT, it.toString()) }

    // --- What the citing looks at ---

    /** Keys cited that no chosen source recognised, summed across every
     * observation. */
    val citeUnlinked: Int
        get() = store.string(Keys.CITE_UNLINKED)?.toIntOrNull() ?: 0

    /** Each project's last habits; empty when missing or unreadable. */
    fun projectHabits(): Map<String, ReferenceHabits> =
        store.string(Keys.PROJECTS)?.let {
            // A corrupt or incompatible stored map reads as empty, so the next save replaces it.
            runCatching { tolerantJson.decodeFromString(HABITS, it) }.getOrNull()
        } ?: emptyMap()

    fun projects(): List<ReferenceHabits> = projectHabits().values.toList()

    /** Fold one more observation of [project] into the record: newly added
     * unlinked citations grow the counter, and the project's habits are saved
     * when they changed. */
    fun observe(project: String, now: ReferenceHabits) {
        val habits = projectHabits()
        val grown = ReferenceHabits.added(habits[project], now)
        // The counter grows before the equality check below, so growth is recorded even when the
        // habits are not saved. With a stored 3 and grown 2, "5" is written. An unreadable counter
        // restarts from 0.
        if (grown > 0) store.putString(Keys.CITE_UNLINKED, (citeUnlinked + grown).toString())
        // Unchanged habits skip the write.
        if (habits[project] == now) return
        save(habits + (project to now))
    }

    /** Drops the habits of every project not in [projects]. */
    fun keep(projects: Set<String>) {
        val habits = projectHabits()
        val kept = habits.filterKeys { it in projects }
        // Filtering only removes entries, so equal sizes mean nothing was dropped and no write is
        // needed.
        if (kept.size != habits.size) save(kept)
    }

    private fun save(habits: Map<String, ReferenceHabits>) {
        // A failed write is ignored.
        runCatching { store.putString(Keys.PROJECTS, tolerantJson.encodeToString(HABITS, habits)) }
    }

    // --- The family's published catalogue ---

    /** The newest catalogue heard, if it parses. */
    val remote: FamilyProductList?
        get() = store.string(Keys.REMOTE)?.let { runCatching { FamilyProductList.decode(it) }.getOrNull() }

    /** When the catalogue was last asked for, fruitful or not. */
    val checkedAt: Instant?
        get() = instant(Keys.CHECKED_AT)

    /** One catalogue answer: its text is kept verbatim when it parses, the
     * asking is marked always. Unparseable text leaves the last catalogue in
     * use. */
    fun noteChecked(remote: String?, at: Instant = Instant.now()) {
        // The text is checked before storing, so a bad answer never replaces a catalogue that
        // parses. A failed store write is swallowed.
        if (remote != null && runCatching { FamilyProductList.decode(remote) }.isSuccess)
            runCatching { store.putString(Keys.REMOTE, remote) }
        // Stamped on every call, including a null or unparseable answer, so this tracks asking,
        // not success.
        store.putString(Keys.CHECKED_AT, at.toString())
    }

    /** This build's listings: the bundled and the remote catalogue merged,
     * then listed for "latex" on [platform]. */
    fun listed(platform: FamilyPlatform): List<FamilyProduct> =
        FamilyProducts.listed(FamilyProducts.merged(BradaniaApps.bundled, remote), "latex", platform)

    private companion object {
        // Built once and shared by every read and write of the project map.
        val HABITS: KSerializer<Map<String, ReferenceHabits>> =
            MapSerializer(String.serializer(), ReferenceHabits.serializer())
    }

    /**
     * Missing and unparseable values both read as null. For the install time, that means it is
     * stamped again with the current time.
     */
    private fun instant(key: String): Instant? =
        store.string(key)?.let { runCatching { Instant.parse(it) }.getOrNull() }
}
