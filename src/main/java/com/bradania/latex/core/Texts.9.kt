package com.bradania.latex.core

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Strings are read from texts/<id>.json on the classpath; every language but
// English falls back to the English table.
class Texts private constructor(
    val language: AppLanguage,
    val locale: Locale,
    private val table: Table,
) {
    companion object {
        fun of(language: AppLanguage, locale: Locale = AppLanguage.formattingLocale(language, emptyList())): Texts =
            Texts(language, locale, table(language))

        fun forLanguages(languages: List<String>): Texts {
            val language = AppLanguage.resolve(languages)
            return of(language, locale = AppLanguage.formattingLocale(language, languages))
        }

        val JA: Texts by lazy { of(AppLanguage.JA) }
        val EN: Texts by lazy { of(AppLanguage.EN) }
        val ZH: Texts by lazy { of(AppLanguage.ZH) }

        private val tables = ConcurrentHashMap<AppLanguage, Table>()

        /**
         * Kotlin's getOrPut runs the builder outside the map's lock, so building a table may call
         * table(EN) from inside it. Under a race two threads may each build a table, but only one
         * is kept.
         */
        private fun table(language: AppLanguage): Table = tables.getOrPut(language) {
            // English is built first and has no fallback, so every chain is at most one level
            // deep.
            val fallback = if (language == AppLanguage.EN) null else table(AppLanguage.EN)
            // A missing resource leaves an empty table, so every lookup goes to English.
            val root = read("texts/${language.id}.json")?.jsonObjectOf()
            // Each guide entry must hold both "what" and "fix"; getValue throws if either is
            // absent. A non-object "errorGuide" counts as empty.
            val errorGuide = (root?.get("errorGuide") as? JsonObject).orEmpty().mapValues { (_, element) ->
                element.jsonObject.let { ErrorGuide.Text(it.getValue("what").jsonPrimitive.content, it.getValue("fix").jsonPrimitive.content) }
            }
            Table((root?.get("strings") as? JsonObject) ?: JsonObject(emptyMap()), errorGuide, fallback)
        }

        /**
         * getClassLoader() is null for classes on the bootstrap loader, hence the system loader.
         * decodeToString reads the bytes as UTF-8.
         */
        private fun read(path: String): String? =
            (Texts::class.java.classLoader ?: ClassLoader.getSystemClassLoader()).getResourceAsStream(path)
                ?.use { it.readBytes().decodeToString() }

        /**
         * The property name is the JSON key, so renaming a property changes which string it reads.
         */
        private val text = ReadOnlyProperty<Texts, String> { thisRef, property -> thisRef.string(property.name) }

        private fun arg(name: String) = ReadOnlyProperty<Texts, (String) -> String> { thisRef, property ->
            { arg -> thisRef.string(property.name).replace("{$name}", arg) }
        }

        private fun args(first: String, second: String) =
            ReadOnlyProperty<Texts, (String, String) -> String> { thisRef, property ->
                { firstArg, secondArg ->
                    thisRef.string(property.name).replace("{$first}", firstArg).replace("{$second}", secondArg)
                }
            }

        /**
         * toString gives plain digits with no grouping and ignores the locale: 1000 becomes
         * "1000".
         */
        private fun number(name: String) = ReadOnlyProperty<Texts, (Int) -> String> { thisRef, property ->
            { n -> thisRef.string(property.name).replace("{$name}", n.toString()) }
        }

        // Picks the plural form for the count before filling it in.
        private fun count(name: String) = ReadOnlyProperty<Texts, (Int) -> String> { thisRef, property ->
            { n -> thisRef.plural(property.name, n).replace("{$name}", n.toString()) }
        }
    }

    class Table(
        val strings: JsonObject,
        val errorGuide: Map<String, ErrorGuide.Text>,
        val fallback: Table?,
    )

    // ── Pair ────────────────────────────────────────────────────────────────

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
     * Both placeholders take strings that are already formatted.
     */
    val gitSynced by args("changes", "downloaded")
}
