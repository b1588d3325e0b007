package com.bradania.latex.ui

import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.Texts

/**
 * Plain words for a family-API failure: a rejected request or a 404 gets its own
 * message (depending on whether a code was being issued); anything else goes
 * through [describe] instead.
 */
fun Texts.describeFamily(e: Throwable, issuing: Boolean): String {
    // While issuing, a rejected request or 404 shows familyCodeLater; while checking a code it
    // shows the status and error code.
    if (e is BradaniaApiError && (e.code == "invalid_request" || e.status == 404)) {
        return if (issuing) familyCodeLater else somethingWrong("${e.status} ${e.code}")
    }
    return describe(e)
}

/**
 * Exhaustive when: a new CodeOutcome value needs a text here or this stops compiling.
 */
fun Texts.codeOutcome(o: FamilyModel.CodeOutcome) = when (o) {
    FamilyModel.CodeOutcome.ACCEPTED -> familyCodeAccepted
    FamilyModel.CodeOutcome.INVALID -> familyCodeInvalid
    FamilyModel.CodeOutcome.EXPIRED -> familyCodeExpired
    FamilyModel.CodeOutcome.USED -> familyCodeUsed
    FamilyModel.CodeOutcome.SAME_EDITION -> familyCodeSameEdition
}
