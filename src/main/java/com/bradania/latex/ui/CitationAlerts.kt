package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.CitationNotices
import com.bradania.latex.core.CitationNoticesRecord
import com.bradania.latex.core.Citations.Finding.Kind
import com.bradania.latex.core.Project
import com.bradania.latex.core.Texts
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The citation alerts of the library: notices (retraction, concern, correction) that the family
 * catalog raised on papers the local projects cite, kept per project in [prefs] until dismissed.
 */
class CitationAlertsModel(
    internal val bradania: BradaniaModel,
    prefs: Prefs,
    private val now: () -> Instant = { Instant.now() },
) {
    private val record = CitationNoticesRecord(prefs)

    /** An alert as the library lists it: the [project] it is raised in, under its local id
     *  [projectId], and the cited paper's [title] where the catalog has one. */
    data class Shown(
        val projectId: String,
        val project: Project,
        val title: String?,
        val alert: CitationNotices.Alert,
    )

    /** The alerts to list, in the record's order; empty while the Bradania features are off. */
    var alerts by mutableStateOf(emptyList<Shown>())
        private set

    /** Bumped on every resume, so the library looks again. */
    var resumes by mutableIntStateOf(0)
        private set

    fun resumed() {
        resumes++
    }

    /** Looks at the projects against the current catalog and lists the alerts still standing. */
    suspend fun look() {
        if (!bradania.enabled) {
            alerts = emptyList()
            return
        }
        val snapshot = bradania.snapshot
        val projects = runCatching { bradania.projects() }.getOrDefault(emptyList())
        alerts = withContext(Dispatchers.IO) {
            val rows = FoundProjects(projects, this@CitationAlertsModel, snapshot).rows
            record.look(rows.map { (id, _, scanned) -> id to scanned }, snapshot, now())
            val byId = rows.associate { (id, project, _) -> id to project }
            record.alerts().mapNotNull { (id, alert) ->
                val project = byId[id] ?: return@mapNotNull null
                Shown(id, project, snapshot.paper(alert.ref)?.title?.takeIf { it.isNotEmpty() }, alert)
            }
        }
    }

    /** Drops [shown] from the record and the list. */
    fun dismiss(shown: Shown) {
        record.dismiss(shown.projectId, shown.alert.id)
        alerts = alerts - shown
    }

    /** Marks [shown] as displayed; true only the first time. */
    fun noteShown(shown: Shown): Boolean = record.noteShown(shown.projectId, shown.alert.id)
}

/** Alert line naming the cited work (quoted title, else its key) and the project,
 *  worded by the alert's kind. */
fun Texts.describeAlert(a: CitationAlertsModel.Shown): String {
    val name = quotedTitle(a.title) ?: a.alert.key
    // Any kind other than retracted or concern, including an unrecognised one, gets the corrected
    // wording.
    return when (Kind.of(a.alert.kind)) {
        Kind.RETRACTED -> refsAlertRetracted(name, a.project.name)
        Kind.CONCERN -> refsAlertConcern(name, a.project.name)
        else -> refsAlertCorrected(name, a.project.name)
    }
}
