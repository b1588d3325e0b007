package com.bradania.latex.ui

import com.bradania.latex.core.Citations.Finding.Kind
import com.bradania.latex.core.Texts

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
