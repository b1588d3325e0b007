package com.bradania.latex.core

import com.bradania.family.Catalogue
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The record of citation notices as small keys on [store], per project.
 *
 * Key layout:
 *   - `references.notices.projects`: JSON array naming the projects that have
 *     a looking.
 *   - `references.notices.project.<id>`: that project's [CitationNotices.ProjectState] JSON.
 *
 * The alert lifecycle itself is the pure [CitationNotices]; this puts its
 * results on the store. A saved state equal to the stored one, and an
 * unchanged project list, issue no write.
 */
class CitationNoticesRecord(
    private val store: SettingsStore,
) {
    object Keys {
        const val PROJECTS = "references.notices.projects"

        fun project(id: String) = "references.notices.project.$id"
    }

    /** Projects that have a looking, in stored order; empty when absent or unreadable. */
    val projects: List<String>
        get() = store.string(Keys.PROJECTS)
            ?.let { runCatching { Json.parseToJsonElement(it).jsonArray.map { v -> v.jsonPrimitive.content } }.getOrNull() }
            ?: emptyList()

    /** A project's state, null when there has been no looking of it. */
    fun state(project: String): CitationNotices.ProjectState? =
        store.string(Keys.project(project))?.let(CitationNotices.ProjectState::decode)

    /** Write [state] for [project], dropping the record for null. */
    fun save(
        state: CitationNotices.ProjectState?,
        project: String,
    ) {
        // Read before any change so the final write can be skipped when the list is unchanged.
        val was = projects
        val projects = was.toMutableSet()
        if (state != null) {
            val encoded = state.encode()
            // Skips the write when the encoded state matches what is stored.
            if (store.string(Keys.project(project)) != encoded) store.putString(Keys.project(project), encoded)
            projects += project
        } else {
            store.putString(Keys.project(project), null)
            projects -= project
        }
        // `projects` is a Set; present it sorted so the stored array is stable
        // rather than in hash order.
        val ordered = projects.toList().sortedWith { a, b -> swiftOrder(a, b) }
        // Compared against the stored order, so an unsorted stored list is rewritten once even
        // when membership is unchanged.
        if (ordered != was) store.putString(Keys.PROJECTS, JsonArray(ordered.map(::JsonPrimitive)).toString())
    }

    /** Drop the looking of every project outside [ids]. */
    fun keep(ids: Set<String>) {
        // The getter returns a fresh list, so saves during the loop don't disturb the iteration.
        for (project in projects) if (project !in ids) save(null, project)
    }

    /** Every alert the record shows, ordered by [CitationNotices.ordered]. */
    fun alerts(): List<Pair<String, CitationNotices.Alert>> =
        CitationNotices.ordered(
            projects.flatMap { project -> state(project)?.alerts.orEmpty().map { project to it } },
        )

    /** Record one looking: [projects] pairs a project id with its cut cite
     *  facts (null where the cut cannot be read — that project is skipped).
     *  Projects not listed lose their record. */
    internal fun look(
        projects: List<Pair<String, CitedMarks.Scanned?>>,
        snapshot: CatalogSnapshot,
        now: Instant,
    ) {
        val editions = snapshot.catalogues.map(Catalogue::edition)
        for ((project, scanned) in projects) {
            // A null scan skips only this pass; the project stays in the id set given to keep
            // below, so its earlier record survives.
            val cited = scanned ?: continue
            val notices = Citations.notices(
                cited = cited.cited,
                entries = Citations.firstEntries(cited.bib),
                resolver = snapshot.resolver,
            )
            save(CitationNotices.looked(state(project), notices, editions, now), project)
        }
        // Runs after the loop, so only projects missing from the argument lose their record.
        keep(projects.map(Pair<String, CitedMarks.Scanned?>::first).toSet())
    }

    /** Confirm [ids] as seen for [project]. */
    fun seen(
        project: String,
        ids: List<String>,
    ) {
        save(CitationNotices.seen(state(project), ids), project)
    }

    /** Drop one alert quietly. */
    fun dismiss(project: String, alert: String) {
        // Without a record, nothing is created.
        val state = state(project) ?: return
        save(state.copy(alerts = state.alerts.filterNot { it.id == alert }), project)
    }

    /** Mark [alert] as shown — true only for an alert not shown yet;
     *  no-op without a record. */
    fun noteShown(
        project: String,
        alert: String,
    ): Boolean {
        val state = state(project) ?: return false
        // False when the alert is missing or already shown, and then nothing is written.
        if (state.alerts.none { it.id == alert && !it.shown }) return false
        // Every alert with this id is marked, not just the first.
        save(state.copy(alerts = state.alerts.map { if (it.id == alert) it.copy(shown = true) else it }), project)
        return true
    }
}
