/*
 * Loads per-language JSON string tables from the classpath and exposes user-visible texts as
 * properties of a Texts instance. The companion caches one Table per AppLanguage, built on first
 * request and linked to the English table as its fallback. The factories pick a language and a
 * formatting locale, then wrap the cached table. Each property is backed by a delegate that turns
 * the property name into a JSON key and asks string or plural, which walk the fallback chain
 * through form. Formatter delegates return lambdas that fill named {placeholder} tokens after the
 * lookup, so each call reads the table again instead of keeping a result.
 */
package com.bradania.latex.core

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * User-visible text read by key from the JSON tables under [FOLDER]. A key missing from a language's table is
 * looked up in its [Table.fallback]; a key missing everywhere reads as the key itself.
 *
 * The language picks the table and the locale formats placeholders. Both are fixed for an
 * instance, so switching language needs a new Texts.
 */
// Strings are read from texts/<id>.json on the classpath; every language but
// English falls back to the English table.
class Texts private constructor(
    val language: AppLanguage,
    val locale: Locale,
    private val table: Table,
) {
    /**
     * State here is shared by every Texts instance: the table cache is the only mutable part, and
     * the delegate factories are private, so only this class can declare lookups with them.
     */
    companion object {
        /**
         * Resource folder prefix: a language whose id is "xx" is read from "texts/xx.json".
         */
        const val FOLDER = "texts"

        /**
         * Builds a Texts for one language, with the locale defaulting to what formattingLocale
         * returns for an empty preference list. The table comes from the cache, so repeated calls
         * for the same language share one Table and only the wrapper is new.
         */
        fun of(language: AppLanguage, locale: Locale = AppLanguage.formattingLocale(language, emptyList())): Texts =
            Texts(language, locale, table(language))

        /**
         * Both the table language and the formatting locale come from the same ordered list,
         * through AppLanguage, so the two are chosen consistently from one input.
         */
        fun forLanguages(languages: List<String>): Texts {
            val language = AppLanguage.resolve(languages)
            return of(language, locale = AppLanguage.formattingLocale(language, languages))
        }

        /**
         * Shared instances with the default locale. lazy synchronises its first initialisation by
         * default, so each is built at most once, and it reuses the cached Table.
         */
        val JA: Texts by lazy { of(AppLanguage.JA) }
        val EN: Texts by lazy { of(AppLanguage.EN) }
        val ZH: Texts by lazy { of(AppLanguage.ZH_HANS) }

        /**
         * Cache of built tables keyed by language. getOrPut on a concurrent map may run the
         * builder more than once under a race, but only the first stored Table is kept and
         * returned to every caller.
         */
        private val tables = ConcurrentHashMap<AppLanguage, Table>()

        /**
         * Builds a language's Table on first request. For a non-English language it first asks for
         * English, which fills the English entry recursively, so every non-English Table points at
         * the same English Table and the chain is at most two long.
         */
        private fun table(language: AppLanguage): Table = tables.getOrPut(language) {
            // English starts the chain with a null fallback, and that null is what ends the loop
            // in form.
            val fallback = if (language == AppLanguage.EN) null else table(AppLanguage.EN)
            // root is null when the resource does not exist; the Table is then empty, and lookups
            // go straight to the fallback or end at the key.
            val root = read("$FOLDER/${language.id}.json")?.let(::jsonObjectOf)
            // Each "errorGuide" entry becomes an ErrorGuide.Text from its "what" and "fix"
            // strings. A missing or non-object "errorGuide" gives an empty map. An entry that is
            // not an object, or lacks either field, throws. getOrPut then stores nothing for this
            // language, so the next request tries again.
            val errorGuide = (root?.get("errorGuide") as? JsonObject).orEmpty().mapValues { (_, element) ->
                element.jsonObject.let { ErrorGuide.Text(it.getValue("what").jsonPrimitive.content, it.getValue("fix").jsonPrimitive.content) }
            }
            // Only the "strings" object is used for lookups. If it is absent or not an object, an
            // empty JsonObject is used, so form moves on to the fallback.
            Table((root?.get("strings") as? JsonObject) ?: JsonObject(emptyMap()), errorGuide, fallback)
        }

        /**
         * Returns the resource decoded as UTF-8, or null when it is not found. Texts' own class
         * loader is used first, and the system loader only when that loader is null. use closes
         * the stream after reading.
         */
        private fun read(path: String): String? =
            (Texts::class.java.classLoader ?: ClassLoader.getSystemClassLoader()).getResourceAsStream(path)
                ?.use { it.readBytes().decodeToString() }

        /**
         * The property name is the JSON key, so renaming a property changes which string it reads.
         * One shared delegate serves every plain text and keeps no state, so the lookup runs again
         * on every read.
         */
        private val text = ReadOnlyProperty<Texts, String> { thisRef, property -> thisRef.string(property.name) }

        /**
         * Single-placeholder formatter. Each property read returns a new lambda, and that lambda
         * looks up the template only when called, then replaces every occurrence of {name}.
         * Template "Failed: {reason}" with "timeout" gives "Failed: timeout". A missing key
         * returns the key itself, which has no braces, so it passes through unchanged.
         */
        private fun arg(name: String) = ReadOnlyProperty<Texts, (String) -> String> { thisRef, property ->
            { arg -> thisRef.string(property.name).replace("{$name}", arg) }
        }

        /**
         * The first placeholder is replaced before the second, so if the first argument itself
         * contains the second token, that token is replaced too. Template "{key} added to {file}"
         * with "ref1" and "refs.bib" gives "ref1 added to refs.bib".
         */
        private fun args(first: String, second: String) =
            ReadOnlyProperty<Texts, (String, String) -> String> { thisRef, property ->
                { firstArg, secondArg ->
                    thisRef.string(property.name).replace("{$first}", firstArg).replace("{$second}", secondArg)
                }
            }

        /**
         * Fills an integer without choosing a plural form: the template comes from string, so a
         * plural object under this key yields its "other" form. n.toString() writes plain digits,
         * e.g. 1234 becomes "1234" and -3 becomes "-3".
         */
        private fun number(name: String) = ReadOnlyProperty<Texts, (Int) -> String> { thisRef, property ->
            { n -> thisRef.string(property.name).replace("{$name}", n.toString()) }
        }

        // Picks the plural form for the count before filling it in.
        private fun count(name: String) = ReadOnlyProperty<Texts, (Int) -> String> { thisRef, property ->
            { n -> thisRef.plural(property.name, n).replace("{$name}", n.toString()) }
        }
    }

    /**
     * One language's strings and curated [ErrorGuide] texts, plus the table to fall back to (null when none).
     * fallback links tables into a chain that form walks until null, so it must end.
     */
    internal class Table(
        val strings: JsonObject,
        val errorGuide: Map<String, ErrorGuide.Text>,
        val fallback: Table?,
    )

    /**
     * Looks in the active table, then one fallback step. Non-English tables fall back straight to
     * English, and English has no fallback, so that step covers the whole chain. Unlike string, an
     * unknown key returns null, not the key.
     */
    fun errorText(key: String): ErrorGuide.Text? =
        table.errorGuide[key] ?: table.fallback?.errorGuide?.get(key)

    /**
     * Plain lookup with no plural category. If the entry is a plural object, its "other" form is
     * returned.
     */
    fun string(key: String): String = form(key, category = null)

    /**
     * The count is widened to Long for Plurals, and the category is chosen for this instance's
     * language. Only the form is chosen here; the count delegate writes the number in afterwards.
     */
    fun plural(key: String, count: Int): String =
        form(key, Plurals.category(language, count.toLong()).key)

    /** Whether the active language carries this key itself (not from fallback). */
    internal fun hasOwn(key: String): Boolean = key in table.strings

    /** The string behind `key`, falling back through the fallback tables, then to the key itself. */
    private fun form(key: String, category: String?): String {
        // Starts at the active language's table and follows fallback links. The chain built by
        // table() ends at English, so the loop terminates.
        var current: Table? = table
        while (current != null) {
            // A string entry returns its content, and a JSON null returns the key. An object entry
            // is a set of plural forms: the requested category, else "other", else the key, and
            // then no fallback is tried. For a category "few" missing from an object with "one"
            // and "other", the "other" text is returned. An array or an absent entry moves on to
            // the next table.
            when (val element = current.strings[key]) {
                is JsonPrimitive -> return element.contentOrNull ?: key
                is JsonObject   -> return (category?.let { element[it] } ?: element["other"])
                    ?.let { it as? JsonPrimitive }?.contentOrNull ?: key
                else -> Unit
            }
            // Reached only when this table has no usable entry; string and object entries have
            // already returned.
            current = current.fallback
        }
        // The key is not in any table: the key is shown, so a missing translation appears as the
        // property's name.
        return key
    }

    // ── Compile and account ─────────────────────────────────────────────────

    /**
     * Each formatter's template is looked up by the property's own name on every call, so
     * compiledIn reads key "compiledIn", and its named placeholder is filled with the argument.
     */
    val compiledIn by arg("seconds")
    /**
     * count delegates give inferred type (Int) -> String. The lambda picks the plural form for n
     * before writing n into {errors} or {seconds}.
     */
    val partial by count("errors")
    val seconds by count("seconds")
    /**
     * These three messages share the {limit} placeholder, so the same argument can be passed to
     * any of them.
     */
    val timeoutFree by arg("limit")
    val timeoutPro by arg("limit")
    val timeoutOther by arg("limit")
    /**
     * busy selects a plural form for its seconds, unlike compiledIn, which takes its seconds as a
     * ready-made string.
     */
    val busy by count("seconds")
    val couldNotCompile by arg("reason")
    val noPass by arg("reason")
    /**
     * signedInAs and codeSentTo both fill {email}, each from its own key.
     */
    val signedInAs by arg("email")
    val codeSentTo by arg("email")
    val somethingWrong by arg("reason")
    /**
     * The lambda only substitutes strings, so the caller formats the date before passing it.
     */
    val statusTrial by arg("date")

    /**
     * Plain texts share the companion's single text delegate. The explicit String type is
     * optional, and later properties without it infer the same type from the delegate.
     */
    val failure: String by text
    val timeLimit: String by text
    val projectLimit: String by text
    val serverFull: String by text
    val dailyLimit: String by text
    val noServer: String by text
    val invalidResponse: String by text
    val signInToCompile: String by text
    val signedOutNotice: String by text
    val tooLarge: String by text
    val mailUnavailable: String by text
    val invalidCode: String by text
    val invalidEmail: String by text
    val rateLimited: String by text
    val offline: String by text
    val ok: String by text
    val plans: String by text
    val refresh: String by text
    val account: String by text
    val accountEmail: String by text
    val sendCode: String by text
    val signInCode: String by text
    val signIn: String by text
    val newCode: String by text
    val signOut: String by text
    val notSignedIn: String by text
    val deleteAccount: String by text
    val deleteAccountTitle: String by text
    val deleteAccountBody: String by text

    /**
     * A key absent from the active language resolves through the English table; if English lacks
     * it too, the property's own name is shown.
     */
    val sampleName: String by text
    val settings: String by text
    val openFolder: String by text
    val importZip: String by text
    val sampleShort: String by text

    /**
     * A plural object stored under one of these plain keys reads as its "other" form, because
     * string asks for no category.
     */
    val noProjects: String by text
    val noProjectsHint: String by text
    val createSample: String by text
    val delete: String by text
    /**
     * confirmDelete and confirmForget take the same {name} argument but read different keys, so
     * only the table content sets their wording.
     */
    val confirmDelete: (String) -> String by arg("name")
    val confirmForget: (String) -> String by arg("name")
    val deleteBody: String by text
    val forgetBody: String by text
    val forget: String by text
    val cancel: String by text
    val notice: String by text
    /**
     * Reads key "importFailed" with {reason}; sources.importFailed below is a different, plain
     * key.
     */
    val importFailed: (String) -> String by arg("reason")

    /**
     * Pane titles read their keys again on each access, so they are not held anywhere after
     * construction.
     */
    val paneFiles: String by text
    val paneEditor: String by text
    val panePdf: String by text

    val back: String by text
    val showLineInPdf: String by text
    /**
     * errorsN picks a plural form for its count. pageN and lineN use number, which picks none, so
     * a plural object under their keys shows only its "other" form.
     */
    val errorsN: (Int) -> String by count("errors")
    val compile: String by text
    val makeMain: (String) -> String by arg("file")
    val noFile: String by text
    val pdfPlaceholder: String by text
    val pageN: (Int) -> String by number("page")
    val errorsTitle: String by text
    val lineN: (Int) -> String by number("line")
    val close: String by text

    /**
     * Privacy settings labels, each read by its own property name.
     */
    val privacySection: String by text
    val keepCopy: String by text
    val keepCopyFooter: String by text
    val serverCopies: String by text
    val serverCopiesFooter: String by text
    val serverCopiesDeleted: String by text
    val compileCache: String by text
    val clearCache: String by text
    val compileCacheFooter: String by text
    val cacheCleared: String by text

    /**
     * usingDev fills {server}; the other developer texts here are plain.
     */
    val devServer: String by text
    val token: String by text
    val usingDev: (String) -> String by arg("server")
    val devEmpty: String by text
    val developerSection: String by text
    val coeditRelay: String by text
    val coeditEmail: String by text
    val done: String by text

    /**
     * The general, appearance and editor labels are independent keys; the names say nothing the
     * lookup itself depends on.
     */
    val general: String by text
    val uiLanguage: String by text
    val languageSystem: String by text
    val appearance: String by text
    val appearanceSystem: String by text
    val appearanceLight: String by text
    val appearanceDark: String by text
    val fontSize: String by text
    val completionWhileTyping: String by text
    val lineNumbers: String by text
    val compiler: String by text
    val compilerAuto: String by text
    val editorSection: String by text
    val pdfSection: String by text

    /**
     * Settings section titles and footers. Each one resolves through the fallback chain
     * separately, so a partly translated table can mix languages.
     */
    val settingsGuide: String by text
    val settingsFaq: String by text
    val settingsTroubleshooting: String by text
    val settingsAbout: String by text
    val settingsDevices: String by text
    val languageFooter: String by text
    val languageSameAsAndroid: String by text

    /**
     * Page colour options are separate keys, one per choice, with no shared prefix logic.
     */
    val darkPdfPages: String by text
    val darkPdfFooter: String by text
    val pageColor: String by text
    val pageColorPaper: String by text
    val pageColorSepia: String by text
    val pageColorGreen: String by text
    val pageColorGray: String by text
    val pageColorCustom: String by text
    val pageColorFooter: String by text
    val pageColorReadable: String by text

    /**
     * Guide headings and bodies are separate keys. Pairs such as guideWrite and guideWriteBody are
     * linked only by name, not by any shared lookup.
     */
    val guideOnSite: String by text
    val guideMore: String by text
    val guideFeatures: String by text
    val guideStart: String by text
    val guideStartBody: String by text
    val guideWrite: String by text
    val guideWriteBody: String by text
    val guideCompile: String by text
    val guideCompileBody: String by text
    val guideSync: String by text
    val guideSyncBody: String by text
    val guideMathBody: String by text
    val guideMathPicturesBody: String by text
    val guideCite: String by text
    val guideCiteBody: String by text
    val guideHistoryBody: String by text
    val guideGit: String by text
    val guideGitBody: String by text
    val guideAIBody: String by text

    /**
     * FAQ question and answer keys come in Q and A pairs, and each resolves independently, so one
     * can fall back while the other does not.
     */
    val faqServerQ: String by text
    val faqServerA: String by text
    val faqSubscriptionQ: String by text
    val faqSubscriptionA: String by text
    val faqCjkQ: String by text
    val faqCjkA: String by text
    val faqBradaniaQ: String by text
    val faqBradaniaA: String by text
    val faqDevicesQ: String by text
    val faqDevicesA: String by text

    // Interpolated phrase: called with the value to insert.
    val paidThrough: (String) -> String by arg("date")

    // ---- paywall ----
    /** The plan rows. */
    val rowEachCompile by text
    /**
     * Untyped declarations such as these still have type String, inferred from the text delegate.
     */
    val rowProjects by text
    val rowDaily by text
    val rowPriority by text

    /** Plan pages. */
    val planBradania by text
    val planBradaniaNote by text
    val planGit by text
    val planFormulas by text
    val planFormulasPictures by text
    val planCoedit by text
    val oneProject by text
    /**
     * These names carry fixed numbers and take no count argument; each is a plain lookup of its
     * own key.
     */
    val seconds10 by text
    val seconds60 by text
    val seconds240 by text
    val times300 by text
    val times3000 by text
    val times6000 by text
    val proTitle by text
    val proBody by text
    val owned by text
    val tryFree by text
    val tryFreeDetail by text
    val buyPro by text
    val plusTitle by text
    val plusBody by text
    val yearly by text
    val monthly by text
    val perYear by text
    val perMonth by text
    val yourPlan by text
    val planFree by text
    val projectsMore by text

    /** Interpolated with the monthly price. */
    val aboutPerMonth: (String) -> String by arg("price")
    /**
     * Subscription and store texts; the terms texts for the two purchase paths are separate keys.
     */
    val manageSubscription by text
    val plusTermsPlay by text
    val plusTermsPaddle by text
    val paddlePriceNote by text
    val signInToBuy by text
    val signInToBuyNote by text
    val waitingBrowser by text
    val checkPurchase by text
    val pendingPayment by text
    val purchaseFailed by text
    val storeUnavailable by text
    val tryAgain by text
    val checkoutUnavailable by text
    val receiptElsewhere by text
    val restorePurchases by text
    val privacy by text
    /**
     * privacyUrl and refundUrl are read like any other text, so each language table can supply its
     * own value, and a missing one comes from English.
     */
    val privacyUrl by text
    val refundPolicy by text
    val refundUrl by text

    // ---- family code ----
    val familyPriceTitle by text
    /**
     * Family code texts; each outcome of a code check has its own key.
     */
    val familyPriceDetail by text
    val familyCodeLine by text
    val familyCodeTitle by text
    val familyCodeBody by text
    val familyCodeField by text
    val familyCodeCheck by text
    val familyCodeAccepted by text
    val familyCodeInvalid by text
    val familyCodeExpired by text
    val familyCodeUsed by text
    val familyCodeSameEdition by text
    val familyRefused by text
    val familyPlayRefused by text
    val bradaniaApps by text
    val familyCodeIssueRow by text
    val familyCodeIssueFooter by text

    /** Interpolated with the formatted date the code expires. */
    val familyCodeExpires: (String) -> String by arg("date")
    /**
     * The remaining family code texts are plain lookups.
     */
    val familyCodeUnavailable by text
    val familyCodeLater by text
    val copy by text
    val copied by text

    // ---- intro tour ----
    val introSkip by text
    /**
     * Intro tour texts; introReplay and seePlans are ordinary keys with no special handling.
     */
    val introNext by text
    val introWelcomeTitle by text
    val introAbout by text
    val introFiles by text
    val introServer by text
    val introBringTitle by text
    val introBringZip by text
    val introBringFolder by text
    val introBringSample by text
    val introFreeTitle by text
    val introFree by text
    val introSignIn by text
    val introPaid by text
    val seePlans by text
    val trySample by text
    val introReplay by text

    // ---- hints ----
    val hintCompile by text
    /**
     * hintPdfTap and hintPdfClick are separate keys, and which one appears is up to the caller.
     */
    val hintPdfTap by text
    val hintPdfClick by text
    val hintErrors by text
    val gotIt by text

    /**
     * A Texts instance keeps no per-key state, so these small groups cost only the delegate
     * reference each.
     */
    val bradaniaCardBody by text
    val paneOutline by text
    val paneSearch by text

    /**
     * Outline texts: one empty-state message and one label per kind of entry.
     */
    val outlineEmpty by text
    val kindFrame by text
    val kindFigure by text
    val kindTable by text
    val kindEquation by text

    // ── Search & replace ────────────────────────────────────────────────────

    val searchField by text
    /**
     * Search option labels are plain texts; the formatters for match counts follow below.
     */
    val replaceField by text
    val searchRegex by text
    val searchCase by text
    val searchWholeWord by text
    val replace by text
    val replaceAll by text
    /**
     * Counted texts return a function of the count, and plural chooses the form for the language.
     */
    val searchMatches by count("count")
    /**
     * searchInvalid, further down, takes the error message as a string and has the inferred type
     * (String) -> String.
     */
    val searchNoMatches by text
    val searchTooMany by text
    val searchInvalid by arg("message")
    /**
     * replacedN and confirmReplaceAll fill {count} after the plural form is chosen. For 0, Plurals
     * decides the category for the language.
     */
    val replacedN by count("count")
    val confirmReplaceAll by count("count")

    // ── Figure / table insertion + equation preview + spell check ───────────
    val insertFigure by text
    /**
     * Insertion, preview and spell-check labels are plain lookups.
     */
    val insertTable by text
    val editTable by text
    val wordCount by text
    val mathPreview by text
    val mathPreviewFailed by text
    val spellNoSuggestions by text

    // ── Figure and table dialogs ────────────────────────────────────────────
    val fromPhotos by text
    /**
     * figureCopiesTo fills {file}, and addToPreamble fills {command}; both lambdas are created for
     * each Texts instance when it is constructed.
     */
    val fromFiles by text
    val figureCopiesTo by arg("file")
    val caption by text
    val label by text
    val figureWidth by text
    val addToPreamble by arg("command")
    val insert by text
    val figureFormats by text
    val figureFailed by text
    /**
     * Table editor labels; the rule styles rulesNone, rulesHeader and rulesAll are separate keys.
     */
    val tableAddRow by text
    val tableAddColumn by text
    val tableRemoveRow by text
    val tableRemoveColumn by text
    val alignLeft by text
    val alignCenter by text
    val alignRight by text
    val tableRules by text
    val rulesNone by text
    val rulesHeader by text
    val rulesAll by text
    val tableBooktabs by text
    val tableVerticalLines by text
    val tableFloat by text
    val tableCellsHint by text

    // ── Word count ──────────────────────────────────────────────────────────
    val wcText by text
    /**
     * Word count labels, plain lookups of their own names.
     */
    val wcHeaders by text
    val wcOther by text
    val wcTotal by text
    val wcHeadings by text
    val wcFloats by text
    val wcInlineMath by text
    val wcDisplayMath by text
    val wcProject by text
    val wcByFile by text
    val wcRules by text

    // ── New project from template, spell check, licences ────────────────────
    val newFromTemplate by text
    /**
     * Template dialog and licence labels are plain lookups.
     */
    val projectName by text
    val create by text
    val templateGroupGeneral by text
    val templateGroupJournal by text
    val templateGroupCjk by text
    val spellCheck by text
    val spellCheckFooter by text
    val spellCheckEnglish by text
    val licences by text

    // ── In-app update ───────────────────────────────────────────────────────
    val updateRequiredTitle by text
    /**
     * The required and optional update texts read separate keys; only updateAvailableBody takes an
     * argument.
     */
    val updateRequiredBody by text
    val updateAvailableTitle by text
    /**
     * Every "{version}" in the entry is replaced by the version.
     */
    val updateAvailableBody by arg("version")
    /**
     * Button labels for the update prompt.
     */
    val update by text
    val later by text
    val quit by text

    // ── References (cite and check) ─────────────────────────────────────────
    val refsCite by text
    /**
     * Reference texts; the formatters below differ in how many placeholders they fill.
     */
    val refsTitle by text
    val refsCollection by text
    val refsCiteTitle by text
    val refsCiteSearch by text
    val refsNoPapers by text
    val refsNoPapersHint by text
    val refsRetracted by text
    val refsPitchTitle by text
    val refsPitchCite by text
    val refsPitchSend by text
    val refsPitchCheck by text
    val refsPitchRequirement by text
    /**
     * refsAdded fills {key} then {file}; the finding texts take title and by, or old and new, in
     * that order.
     */
    val refsAdded by args("key", "file")
    val refsFindingRetracted by args("title", "by")
    val refsFindingConcern by args("title", "by")
    val refsFindingCorrected by args("old", "new")
    val refsFindingNotInBib by arg("key")
    val refsCheckTitle by text
    val refsCheckClean by text
    val refsTexErrors by text

    // Reference-manager and AI text accessors.
    val refsNotice by text
    /**
     * The declared function type fixes arity and argument order, so callers must pass label before
     * value.
     */
    val refsFindingMismatch: (String, String) -> String by args("label", "value")
    /**
     * Both mismatch texts take the device's value first and the other side's value second.
     */
    val refsMismatchDoi: (String, String) -> String by args("mine", "theirs")
    val refsMismatchYear: (String, String) -> String by args("mine", "theirs")
    val refsUpdateFromBradania by text
    val refsEntryUpdated: (String) -> String by arg("key")
    val refsAlertsTitle by text
    /**
     * The three alert variants share the title-then-project order, so one call site can switch
     * between them.
     */
    val refsAlertRetracted: (String, String) -> String by args("title", "project")
    val refsAlertConcern: (String, String) -> String by args("title", "project")
    val refsAlertCorrected: (String, String) -> String by args("title", "project")
    val refsAlertMark by text
    val refsConnect by text
    val refsConnectHint by text
    val refsLinkedTo: (String) -> String by arg("name")
    /**
     * refsPapers chooses a plural form for the paper count; refsUpdated takes a preformatted
     * {when} string.
     */
    val refsPapers: (Int) -> String by count("count")
    val refsUpdated: (String) -> String by arg("when")
    val refsUnlink by text
    val refsSubcollections by text
    val refsBibName by text
    val refsConnectButton by text
    val refsNoCollections by text
    val refsUpdateBradania by text
    val refsBibHeader by text
    val refsEditedTitle by text
    /**
     * refsEditedBody and refsAddLineTitle both fill {where}, each from its own key.
     */
    val refsEditedBody: (String) -> String by arg("where")
    val refsOverwrite by text
    val refsAddLineTitle: (String) -> String by arg("where")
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
    /**
     * Fills {app} with the name the caller passes; the surrounding texts are plain.
     */
    val bradaniaAdds: (String) -> String by arg("app")
    val bradaniaReadAdds by text
    val bradaniaPriceTerms by text
    val bradaniaReadPriceTerms by text
    val bradaniaZoteroReason by text
    val bradaniaMendeleyReason by text
    /**
     * AI settings and consent texts, each a separate key that falls back to English on its own.
     */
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
    /**
     * aiInUse fills {model}; aiErrorRejected, below, fills {detail} with the caller's text.
     */
    val aiInUse: (String) -> String by arg("model")
    val aiStop by text
    val aiUse by text
    val aiNeedsSetup by text
    val aiErrorUnauthorized by text
    val aiErrorRateLimited by text
    val aiErrorRefused by text
    val aiErrorRejected: (String) -> String by arg("detail")
    val aiErrorUnavailable by text
    val aiErrorNetwork by text
    val aiErrorEmpty by text
    val aiUnreadable by text
    val aiChanged by text
    val aiUndoChanged by text

    /**
     * Explicitly typed texts here behave the same as the untyped ones above.
     */
    val aiAsk: String by text
    val aiDeviceUnavailable: String by text
    val aiSettings: String by text
    /**
     * Properties that take arguments hold functions whose delegate names the placeholder, unlike
     * the single shared text delegate.
     */
    val aiAsking: (String) -> String by arg("via")
    val aiSent: String by text
    val aiSuggestion: (String) -> String by arg("via")
    val aiUndo: String by text
    val aiApply: String by text
    val aiApplyCompile: String by text
    val planAiFix: String by text
    /**
     * aiFiling takes both values as strings, so {number} receives whatever text the caller
     * formats; no plural form is chosen.
     */
    val aiFiling: (String, String) -> String by args("service", "number")
    val aiOnlineNumber: (String) -> String by arg("number")
    val aiReport: String by text
    val aiTermsRead: String by text
    val aiTermsAccept: String by text

    /**
     * History texts: historyEmpty and its variants are separate keys for different empty states.
     */
    val historyTitle: String by text
    val fileHistory: String by text
    val historyEmpty: String by text
    val historyEmptyKept: String by text
    val historyEmptyOff: String by text
    val historyEmptyPro: String by text
    val historySaved: String by text
    val historyCompiled: String by text
    val historyOpened: String by text
    val historyOutside: String by text
    val historyRestored: (String) -> String by arg("date")
    val historySame: String by text
    val historyDiff: String by text
    val historyUnreadable: String by text
    val restoreVersion: String by text
    val restoreTitle: String by text
    val restoreBody: String by text
    val historyKeep: String by text
    val historyDays: String by text
    /**
     * daysN picks a plural form for the count of days and then writes the digits into {days}.
     */
    val daysN: (Int) -> String by count("days")
    val historyLimit: String by text
    val historyFooter: String by text
    val historyProFooter: String by text
    val historyUsage: String by text
    val historyDeleteAll: String by text
    val historyDeleteTitle: String by text
    val historyDeleteBody: String by text

    /**
     * Maths input texts; mathModelNeeded takes the size as a preformatted string.
     */
    val mathRead: String by text
    val mathDraw: String by text
    val mathCamera: String by text
    val mathClipboard: String by text
    val mathPadHint: String by text
    val mathPen: String by text
    val mathEraser: String by text
    val mathClear: String by text
    val mathCropHint: String by text
    val mathReadButton: String by text
    val mathFailed: String by text
    val mathInline: String by text
    val mathDisplay: String by text
    val mathAnother: String by text
    val mathEngineComputer: String by text
    val mathModelNeeded: (String) -> String by arg("size")
    val mathDownload: String by text
    val mathDownloading: String by text
    val mathStopDownload: String by text
    /**
     * mathDownloadFailed fills {reason} with the caller's text.
     */
    val mathDownloadFailed: (String) -> String by arg("reason")
    val mathHandwritingWhere: String by text
    val mathIntelMac: String by text
    val mathIntelMacOwnKey: String by text
    val mathSettings: String by text
    val mathModel: String by text
    val mathDownloaded: String by text
    val mathRemoveModel: String by text
    val mathDeviceFooter: String by text

    /**
     * Texts for pairing with a computer; computerCodePrompt fills {computer}.
     */
    val aiOwnComputer: String by text
    val aiFooterOwnComputer: String by text
    val computerPair: String by text
    val computerPaired: String by text
    val computerUnpair: String by text
    val computerHowTo: String by text
    val computerScan: String by text
    val computerPickPc: String by text
    val computerSearching: String by text
    val computerCodePrompt: (String) -> String by arg("computer")
    val computerPairButton: String by text
    val computerWindowClosed: String by text
    val computerCodeWrong: String by text
    val computerNotOurs: String by text
    val computerScanUnavailable: String by text
    val computerUnreachable: String by text
    val computerRefused: String by text
    val computerNoEngine: String by text
    val computerFailed: String by text

    /**
     * Host texts; hostListening fills {address} with the caller's string.
     */
    val hostTitle: String by text
    val hostSwitch: String by text
    val hostFooter: String by text
    val hostListening: (String) -> String by arg("address")
    val hostNoNetwork: String by text
    val hostFailed: String by text
    val hostStopped: String by text

    // ── Host terminal: firewall, and when maths can't render ─────
    val hostFirewallWindows: String by text
    /**
     * The port is written with toString, so port 8080 becomes "8080", with no grouping separator.
     */
    val hostFirewallLinux: (Int) -> String by number("port")
    val hostMathReady: String by text
    val hostMathMissing: String by text

    /**
     * hostLocal fills {name}; hostQr and hostDigits below choose plural forms for their seconds.
     */
    val hostLocal: (String) -> String by arg("name")
    val hostLocalMissing: String by text
    val hostStart: String by text
    val hostQr: (Int) -> String by count("seconds")
    val hostQrAlt: String by text
    val hostQrFallback: String by text
    val hostShowDigits: String by text
    val hostDigits: (Int) -> String by count("seconds")
    val hostDevices: String by text
    val hostForget: String by text
    /**
     * Co-editing texts are plain lookups except the formatters taking names and devices.
     */
    val coedit: String by text
    val coeditAccountWhy: String by text
    val coeditAbout: String by text
    val coeditStart: String by text
    val coeditOwnerElsewhere: String by text
    val coeditStop: String by text
    val coeditLeave: String by text
    val coeditPrivacy: String by text
    val coeditStopTitle: String by text
    val coeditLeaveTitle: String by text
    val coeditStopBody: String by text
    val coeditLeaveBody: String by text
    val coeditCopyLink: String by text
    val coeditRevoke: String by text
    val coeditNewInvite: String by text
    val coeditInvites: String by text
    val coeditInvitesFooter: String by text
    val coeditRequests: String by text
    val coeditVerified: String by text
    val coeditUnverified: String by text
    val coeditAnotherDevice: String by text
    val coeditApprove: String by text
    val coeditDecline: String by text
    val coeditMembers: String by text
    val coeditYou: String by text
    val coeditOwner: String by text
    /**
     * coeditWhere fills {name} and then {device}; the argument order matches that declaration.
     */
    val coeditWhere: (String, String) -> String by args("name", "device")
    val coeditOnline: String by text
    val coeditRemove: String by text
    val coeditRemoveTitle: (String) -> String by arg("name")
    val coeditRemoveBody: String by text
    val coeditGitOther: (String) -> String by arg("name")
    val coeditGitKeeper: String by text
    val coeditGitKeeperFooter: String by text
    val coeditNeedsPlus: String by text
    val coeditInviteGone: String by text
    val coeditNotInvite: String by text
    val coeditSynced: String by text
    val coeditSending: String by text
    val coeditConnecting: String by text
    val coeditOffline: String by text
    val coeditWaiting: String by text
    val coeditRemoved: String by text
    val coeditEnded: String by text
    val coeditGone: String by text
    val coeditTooManyProjects: String by text
    val coeditJoinHint: String by text
    /**
     * coeditOwnerIs fills {name}; the join texts after it are plain.
     */
    val coeditOwnerIs: (String) -> String by arg("name")
    val coeditRequestJoin: String by text
    val coeditJoinFooter: String by text
    val coeditJoin: String by text
    val coeditCheck: String by text

    // ── Sync via Git ─────────────────────────────
    val gitImport: String by text
    /**
     * Git account and import texts, resolved by their own property names.
     */
    val gitSync: String by text
    val gitAccounts: String by text
    val gitAddAccount: String by text
    val gitAccountsFooter: String by text
    val gitHost: String by text
    val gitServer: String by text
    val gitUsername: String by text
    val gitMakeToken: String by text
    val gitHubSignIn: String by text

    /**
     * gitHubFailed's type is inferred as (String) -> String from arg.
     */
    val gitHubEnterCode: String by text
    val gitHubWaiting: String by text
    val gitHubCopyCode: String by text
    val gitHubOpenPage: String by text
    val gitHubDenied: String by text
    val gitHubExpired: String by text
    val gitHubFailed by arg("reason")
    val gitOrToken: String by text
    val gitAuthorName: String by text
    val gitAuthorEmail: String by text
    val gitAuthorFooter: String by text
    val save: String by text
    val gitAccount: String by text
    val gitProjectName: String by text
    val gitHttpsOnly: String by text
    val gitImportButton: String by text
    val gitConnect: String by text
    val gitChanges: String by text
    val gitNoChanges: String by text
    val gitMessage: String by text
    val gitAddGitignore: String by text
    val gitGitignoreFooter: String by text
    val gitConflictsHint: String by text
    val gitThisDevice: String by text
    val gitOtherSide: String by text
    val gitConflicts: String by text
    val gitResolve: String by text
    val gitBoth: String by text
    val gitDeleted: String by text
    val gitOverleafPlan: String by text
    val gitOverleafToken: String by text
    val gitHubToken: String by text
    val gitLabToken: String by text
    val gitOtherHost: String by text

    /**
     * gitRejected, gitUnsafePath and gitSyncFailed are inferred formatters; the other error texts
     * are plain.
     */
    val gitAuthFailed: String by text
    val gitNotFound: String by text
    val gitOffline: String by text
    val gitRejected by arg("reason")
    val gitBusy: String by text
    val gitUnsafePath by arg("name")
    val gitSyncFailed by arg("reason")
    val gitUpToDate: String by text
    val gitCancelled: String by text
    /**
     * Both placeholders take strings, so the caller turns counts into text, and no plural form is
     * chosen.
     */
    val gitSynced by args("changes", "downloaded")
    // ── AI panel and own-key settings ───────────────────────────────────────
    val aiPanelTitle: String by text
    /**
     * AI panel and own-key settings texts, each read by its own name.
     */
    val aiExplainErrorButton: String by text
    val aiNoError: String by text
    val aiApplyFix: String by text
    val aiExplainButton: String by text
    val aiPolishButton: String by text
    val aiPolishing: String by text
    val aiDiffPreview: String by text
    val aiAccept: String by text
    val aiDiscard: String by text
    val latexImageAction: String by text
    val latexImageApply: String by text
    val aiOwnKeyLearnMore: String by text
    val aiNoLlmRoute: String by text
    /**
     * aiAnswersFrom fills {engine}; the rest of this group takes no arguments.
     */
    val aiAnswersFrom: (String) -> String by arg("engine")
    val aiAgree: String by text
    val aiDecline: String by text
    val aiConsentText: String by text
    val aiAskAi: String by text
    val aiCancel: String by text
    val undoFix: String by text
    val applyAndCheck: String by text
    val applyCompileAction: String by text
    val reportBadOutput: String by text
    val aiOwnKeyAddressChanged: String by text
    val aiOwnKeyProvider: String by text
    val aiOwnKeyModel: String by text
    val aiOwnKeyLoadModels: String by text
    val aiOwnKeyPickFrom: String by text
    val aiOwnKeyTitle: String by text
    val aiOwnKeyExplain: String by text
    val aiOwnKeyUrl: String by text
    val aiOwnKeyKey: String by text
    val aiOwnKeyNone: String by text
    val aiActivate: String by text
    val modelList: String by text
    val aiModelList: String by text
    val aiRevokeAuth: String by text
    val aiTestConnection: String by text

    // ── Git sync, clone and merge ───────────────────────────────────────────
    val gitPush: String by text
    val gitSyncIntro: String by text
    val gitNoRemote: String by text
    val gitPushed: String by text
    val gitPulled: String by text
    val gitHubConnect: String by text
    val gitHubStarting: String by text
    val gitToken: String by text
    val gitOpenTokenPage: String by text
    val remoteUrl: String by text
    val createRepo: String by text
    /** Read as a `String.format` template by its caller: `%s` takes the project name. */
    val gitCloned: String by text
    /**
     * The merge dialog texts that follow are plain lookups. quotedTitle after them returns null
     * for a null title and otherwise fills {title}.
     */
    val clone: String by text
    val syncGit: String by text
    val noGitAccount: String by text
    val gitignore: String by text
    val gitignoreAdd: String by text
    val gitignoreReplace: String by text
    val gitCommitMessage: String by text
    val gitUrl: String by text
    val gitMergeTitle: String by text
    val gitMergeCommit: String by text
    val gitMergeCancel: String by text
    val gitMergeMine: String by text
    val gitMergeTheirs: String by text
    val gitMergeBinary: String by text
    val gitMergeKeepMine: String by text
    val gitMergeKeepTheirs: String by text

    /** The title in quotation marks, or null when there is no title. */
    val quotedTitle: (String?) -> String? = { title -> title?.let { string("quotedTitle").replace("{title}", it) } }

    /** The Git account, import and sync dialogs' own texts, read under keys "sources.<name>". */
    val sources = Sources()

    /**
     * Inner class, so each Sources is tied to its Texts and reads through that instance's string,
     * with the same language and fallback chain. Keys are flat: "sources.signInWith" is one key in
     * the strings object, not a nested object, because form looks up the whole dotted text
     * directly.
     */
    inner class Sources {
        /** Reads "sources." followed by the property's name. */
        private val text = ReadOnlyProperty<Sources, String> { _, property -> string("sources.${property.name}") }

        // Each property here reads "sources." plus its name, so gitHubEnterCode and gitHubWaiting
        // read different keys from the Texts properties of the same names.
        val signInWith by text
        val ownServer by text
        val signInWithGitHub by text
        val gitHubEnterCode by text
        val openGithub by text
        val copyCode by text
        val gitHubWaiting by text
        val gitHubRetry by text
        val noAccount by text
        val notRepo by text
        val notRepoCredentials by text
        val alreadyExists by text
        val importFailed by text
        val importRepo by text
        val importing by text
        val repoUrl by text
        val repoUrlHint by text
        val repoNameOptional by text
        // syncConflict, after these, reads its template on each call. With remote 2 and local 5,
        // it writes "2" into {remote} and "5" into {local}.
        val syncRebased by text
        val syncDone by text
        /** Takes the remote count first, then the local count. */
        val syncConflict: (Int, Int) -> String = { remote, local ->
            string("sources.syncConflict").replace("{remote}", remote.toString()).replace("{local}", local.toString())
        }
        // A missing sources key shows the full dotted key, such as "sources.syncFailed", because
        // form returns the key it was given.
        val syncFailed by text
        val addViaSync by text
        val syncing by text
        val syncMessage by text
        val syncGitignore by text
    }
}
