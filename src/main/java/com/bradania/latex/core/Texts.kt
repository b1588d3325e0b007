package com.bradania.latex.core

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * User-visible text read by key from the JSON tables under [FOLDER]. A key missing from a language's table is
 * looked up in its [Table.fallback]; a key missing everywhere reads as "".
 */
class Texts internal constructor(private val language: AppLanguage, private val table: Table) {

    /** One language's strings and curated [ErrorGuide] texts, plus the table to fall back to (null when none). */
    internal class Table(
        val strings: JsonObject,
        val errorGuide: Map<String, ErrorGuide.Text>,
        val fallback: Table?,
    )

    /**
     * The lowercased enum name becomes the language tag, so JA gives "ja". This locale sets the
     * digit and separator style of formatted arguments.
     */
    private val locale: Locale = Locale.forLanguageTag(language.name.lowercase())

    /**
     * Each property is a one-argument formatter whose template is looked up by the property's own
     * name on every read, so confirmDelete reads key "confirmDelete". A key found nowhere yields
     * "", which formats to "".
     */
    val confirmDelete by format()
    val confirmForget by format()
    val importFailed by format()
    /**
     * Only one argument is passed. A template such as "%d errors" given 3 gives "3 errors", but a
     * template needing two arguments throws MissingFormatArgumentException.
     */
    val errorsN by format()
    val makeMain by format()
    val pageN by format()
    val lineN by format()
    val usingDev by format()
    val compiledIn by format()
    val partial by format()
    val seconds by format()
    val timeoutFree by format()
    val timeoutPro by format()
    val timeoutOther by format()
    val busy by format()
    val couldNotCompile by format()
    val noPass by format()
    val signedInAs by format()
    val codeSentTo by format()
    val somethingWrong by format()
    val statusTrial by format()
    val paidThrough by format()
    val aboutPerMonth by format()
    val familyCodeExpires by format()
    val searchMatches by format()
    val searchInvalid by format()
    val replacedN by format()
    val confirmReplaceAll by format()
    val figureCopiesTo by format()
    val addToPreamble by format()
    val updateAvailableBody by format()
    val refsAdded by format()
    val refsFindingRetracted by format()
    val refsFindingConcern by format()
    val refsFindingCorrected by format()
    val refsFindingNotInBib by format()
    val refsFindingMismatch by format()
    val refsMismatchDoi by format()
    val refsMismatchYear by format()
    val refsEntryUpdated by format()
    val refsAlertRetracted by format()
    val refsAlertConcern by format()
    val refsAlertCorrected by format()
    val refsLinkedTo by format()
    val refsPapers by format()
    val refsUpdated by format()
    val refsEditedBody by format()
    val refsAddLineTitle by format()
    val bradaniaAdds by format()
    val aiInUse by format()
    val aiErrorRejected by format()
    val aiAsking by format()
    val aiSuggestion by format()
    val aiFiling by format()
    val aiOnlineNumber by format()
    val historyRestored by format()
    val daysN by format()
    val mathModelNeeded by format()
    val mathDownloadFailed by format()
    val computerCodePrompt by format()
    val hostListening by format()
    val hostFirewallLinux by format()
    val hostLocal by format()
    val hostQr by format()
    val hostDigits by format()
    val coeditWhere by format()
    val coeditRemoveTitle by format()
    val coeditGitOther by format()
    val coeditOwnerIs by format()
    val gitHubFailed by format()
    val gitRejected by format()
    val gitUnsafePath by format()
    val gitSyncFailed by format()
    val gitSynced by format()

    /** The string at [key] in this table, then in each fallback table in turn. */
    private fun lookup(key: String): String {
        var current: Table? = table
        // A value that is not a JSON primitive, or is JSON null, is skipped and the next fallback
        // is tried.
        while (current != null) {
            (current.strings[key] as? JsonPrimitive)?.contentOrNull?.let { return it }
            current = current.fallback
        }
        return ""
    }

    companion object {
        /** Reads the string keyed by the property's own name. */
        private val text: ReadOnlyProperty<Texts, String> =
            ReadOnlyProperty { texts, property -> texts.lookup(property.name) }

        const val FOLDER = "texts"

        /**
         * This map is read once per language, when that language's Texts is first built. Entries
         * added later never reach an instance that already exists.
         */
        private val tables = ConcurrentHashMap<AppLanguage, Table>()

        /**
         * JA has no fallback, so its missing keys read as "". EN and ZH fall back to JA's table,
         * and the first use of either also builds JA.
         */
        val JA: Texts by lazy { Texts(AppLanguage.JA, tableOf(AppLanguage.JA, null)) }
        val EN: Texts by lazy { Texts(AppLanguage.EN, tableOf(AppLanguage.EN, JA.table)) }
        val ZH: Texts by lazy { Texts(AppLanguage.ZH, tableOf(AppLanguage.ZH, JA.table)) }

        /** The cached table for [language], or an empty one that defers to [fallback]. */
        private fun tableOf(language: AppLanguage, fallback: Table?): Table =
            tables[language] ?: Table(JsonObject(emptyMap()), emptyMap(), fallback)

        /** A text keyed by the property's name, filled in with one argument in the language's locale. */
        private fun format(): ReadOnlyProperty<Texts, (Any?) -> String> = ReadOnlyProperty { texts, property ->
            val template = text.getValue(texts, property)
            { arg -> String.format(texts.locale, template, arg) }
        }
    }
}
