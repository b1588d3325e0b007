package com.bradania.latex.core

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.properties.ReadOnlyProperty

// Reference-manager and AI text accessors of the Texts class.
// Each accessor reads a string or a formatting function through its property delegate.
@StabilityInferred(parameters = 0)
class Texts {
    /**
     * Private so the shared delegate is reachable only inside Texts; one instance serves every
     * Texts object.
     */
    private companion object {
        /**
         * The lambda ignores both the owning instance and the property, so every property
         * delegated to it reads the same value.
         */
        private val text = ReadOnlyProperty<Texts, String> { _, _ -> "" }
    }
    val refsNotice by text
    /**
     * The declared function type fixes arity and argument order; lambda parameter names only label
     * the positions, so callers must pass label before value.
     */
    val refsFindingMismatch: (String, String) -> String by delegate { label, value -> "" }
    /**
     * The caller's own value comes first and the compared value second; the year variant below
     * keeps the same order.
     */
    val refsMismatchDoi: (String, String) -> String by delegate { mine, theirs -> "" }
    val refsMismatchYear: (String, String) -> String by delegate { mine, theirs -> "" }
    val refsUpdateFromBradania by text
    val refsEntryUpdated: (String) -> String by delegate { key -> "" }
    val refsAlertsTitle by text
    /**
     * The three alert variants share the title-then-date order, so one call site can switch
     * between them.
     */
    val refsAlertRetracted: (String, String) -> String by delegate { title, date -> "" }
    val refsAlertConcern: (String, String) -> String by delegate { title, date -> "" }
    val refsAlertCorrected: (String, String) -> String by delegate { title, date -> "" }
    val refsAlertMark by text
    val refsConnect by text
    val refsConnectHint by text
    val refsLinkedTo: (String) -> String by delegate { name -> "" }
    /**
     * Takes the count as Int, unlike the String-argument formatters.
     */
    val refsPapers: (Int) -> String by delegate { count -> "" }
    /**
     * The trailing underscore is needed because when is a reserved Kotlin keyword.
     */
    val refsUpdated: (String) -> String by delegate { when_ -> "" }
    val refsUnlink by text
    val refsSubcollections by text
    val refsBibName by text
    val refsConnectButton by text
    val refsNoCollections by text
    val refsUpdateBradania by text
    val refsBibHeader by text
    val refsEditedTitle by text
    val refsEditedBody: (String) -> String by delegate { where -> "" }
    val refsOverwrite by text
    val refsAddLineTitle: (String) -> String by delegate { where -> "" }
    val refsAdd by text
    val refsMarks by text
    val refsMarksFooter by text
    val refsMarksProject by text
    val refsMissing by text
    val bradaniaAppsHeader by text
    val bradaniaAppsFooter by text
    val bradaniaNotices by text
    val bradaniaNoticesFooter by text
    val bradaniaNoticeOff by text
    val open by text
    val bradaniaGooglePlay by text
    val bradaniaDownload by text
    val bradaniaInstalledPc by text
    val bradaniaReadName by text
    val bradaniaZoteroLine by text
    val bradaniaMendeleyLine by text
    val bradaniaReadLine by text
    val bradaniaAdds: (String) -> String by delegate { app -> "" }
    val bradaniaReadAdds by text
    val bradaniaPriceTerms by text
    val bradaniaReadPriceTerms by text
    val bradaniaZoteroReason by text
    val bradaniaMendeleyReason by text
    val aiTitle by text
    val aiWhere by text
    val aiThisDevice by text
    val aiOwnKey by text
    val aiFooterOwnKey by text
    val aiFooterIncapable by text
    val aiConsentTitle by text
    val aiConsentLead by text
    val aiConsentWhat by text
    val aiConsentAccount by text
    val aiConsentNoRelay by text
    val aiConsentPerAsk by text
    val aiConsentResults by text
    val aiConsentPolicy by text
    val aiConsentAgree by text
    val aiProvider by text
    val aiChoose by text
    val aiUrl by text
    val aiUrlInvalid by text
    val aiGetKey by text
    val aiKeySaved by text
    val aiKey by text
    val aiKeyOptional by text
    val aiModel by text
    val aiFetchModels by text
    val aiTest by text
    val aiConnected by text
    val aiInUse: (String) -> String by delegate { model -> "" }
    val aiStop by text
    val aiUse by text
    val aiNeedsSetup by text
    val aiErrorUnauthorized by text
    val aiErrorRateLimited by text
    val aiErrorRefused by text
    val aiErrorRejected: (String) -> String by delegate { detail -> "" }
    val aiErrorUnavailable by text
    val aiErrorNetwork by text
    val aiErrorEmpty by text
    val aiUnreadable by text
    val aiChanged by text
    val aiUndoChanged by text
}
