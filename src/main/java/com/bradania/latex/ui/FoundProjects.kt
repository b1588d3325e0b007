/*
 * Builds rows of found projects by scanning each project directory, then deriving a local id from
 * the project, its config and whether it cites known papers.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.CatalogSnapshot
import com.bradania.latex.core.CitedMarks
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig

/**
     * Maps each project to a (local id, project, scan) row, skipping projects without a local id.
     */
    internal class FoundProjects(
    private val projects: List<Project>,
    private val model: CitationAlertsModel,
    private val snapshot: CatalogSnapshot
    ) {
        /**
         * Rows are computed once at construction, so later changes to the snapshot are not
         * reflected.
         */
        val rows: List<Triple<String, Project, CitedMarks.Scanned?>> = projects.mapNotNull { p ->
            val scanned = model.bradania.scan(p.dir)
            // Citing is true only when a scan exists and CitedMarks.papers returns a nonempty
            // result.
            val cites = scanned != null &&
                CitedMarks.papers(scanned.cited, scanned.bib, snapshot.resolver).isNotEmpty()
            val id = model.bradania.localId(p, ProjectConfig.read(p.dir), cites) ?: return@mapNotNull null
            Triple(id, p, scanned)
        }
    }
