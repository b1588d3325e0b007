package com.bradania.latex.ui

/**
 * What listing a citation alert on the library screen does: it records [shown] as displayed, so
 * the record knows it has been seen on screen. Returns true only the first time.
 */
fun alertEffect(model: CitationAlertsModel, shown: CitationAlertsModel.Shown): Boolean = model.noteShown(shown)
