package com.bradania.latex.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Reads the bundled project-template manifest.
 *
 * A manifest lives at `templates/templates.json` and is a JSON array (or
 * `{ "templates": [...] }`) of entries. An entry carries the template's folder
 * `id`, its `main` file, and the localised `name` + `summary`.
 * The file list comes from the `templates/files.txt` index
 * ("<id>/<path>" per line) unless the entry lists its own.
 *
 * An entry may override the list with an explicit `files` array; `group` and
 * `class` are read as well. The asset reader is injected as a plain function.
 */
object ProjectTemplates {
    const val ROOT: String = "templates"
    const val MANIFEST: String = "$ROOT/templates.json"
    const val INDEX: String = "$ROOT/files.txt"

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * @param read returns an asset's bytes by relative path, or null if absent.
     */
    fun load(read: (String) -> ByteArray?): List<ProjectTemplate> {
        val manifest = runCatching { read(MANIFEST) }.getOrNull() ?: return emptyList()
        val root = runCatching { json.parseToJsonElement(manifest.decodeToString()) }.getOrNull()
            ?: return emptyList()
        // A missing or unreadable index gives an empty list, so only entries with their own
        // "files" array can survive.
        val index = runCatching { read(INDEX) }.getOrNull()
            ?.decodeToString()?.lines()?.map(String::trim)?.filter { it.isNotEmpty() }.orEmpty()
        val entries = when (root) {
            is JsonArray -> root
            is JsonObject -> when (val t = root["templates"]) {
                is JsonArray -> t
                // An object keyed by template id: inject the key as the entry's
                // "id" so the parser below stays shape-agnostic.
                is JsonObject -> JsonArray(t.map { (id, v) ->
                    JsonObject((v as? JsonObject).orEmpty() + ("id" to JsonPrimitive(id)))
                })
                else -> return emptyList()
            }
            else -> return emptyList()
        }
        return entries.mapNotNull { (it as? JsonObject)?.template(index) }
    }

    private fun JsonObject.template(index: List<String>): ProjectTemplate? {
        val id = string("id") ?: string("folder") ?: return null
        if (id.isEmpty() || id.contains("..") || id.startsWith("/")) return null
        val explicit = (this["files"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        // An explicit "files" array takes precedence over the index. For id "article", the index
        // line "article/main.tex" becomes "main.tex". The trailing slash keeps "article2/..." from
        // matching.
        val files = (explicit ?: index.filter { it.startsWith("$id/") }.map { it.removePrefix("$id/") })
            .filter { it.isNotEmpty() && !it.contains("..") && !it.startsWith("/") }
        // An entry whose files are all filtered out, or which has none listed, is skipped.
        if (files.isEmpty()) return null
        // Main falls back from "main" to "mainFile", then "main.tex" if listed, then the first
        // .tex file. An explicit value is not checked against the file list.
        val main = string("main")
            ?: string("mainFile")
            ?: "main.tex".takeIf { it in files }
            ?: files.firstOrNull { it.endsWith(".tex") }
            ?: return null
        return ProjectTemplate(
            id = id,
            main = main,
            files = files,
            names = localized(this["name"] ?: this["title"]),
            summaries = localized(this["summary"] ?: this["description"]),
            group = string("group"),
            documentClass = string("class"),
        )
    }

    /**
     * Values are trimmed, so a blank "id" becomes "" and is then rejected.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim()

    /** A manifest label is either a plain string or a map of language → string. */
    private fun localized(e: JsonElement?): Map<String, String> = when (e) {
        is JsonPrimitive -> e.contentOrNull?.let { mapOf("" to it) } ?: emptyMap()
        is JsonObject -> e.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.contentOrNull?.let { k to it }
        }.toMap()
        else -> emptyMap()
    }

    /** Pick a localised label: exact language → language family → English → neutral → any. */
    fun pick(texts: Map<String, String>, language: AppLanguage): String? =
        texts[language.id] ?: texts[language.id.substringBefore('-')] ?: texts["en"]
            ?: texts[""] ?: texts.values.firstOrNull()

    /** The template's files, keyed by project-relative path. */
    fun files(template: ProjectTemplate, read: (String) -> ByteArray?): Map<String, ByteArray> =
        template.files.mapNotNull { f ->
            runCatching { read("$ROOT/${template.id}/$f") }.getOrNull()?.let { f to it }
        }.toMap()
}
