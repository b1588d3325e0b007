package com.bradania.latex.core

import com.bradania.family.CollectionLinks
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The on-disk configuration of one LaTeX project, stored as `.bradania-latex.json` at the project root.
 * `serverID` and `localID` identify the project; `localID` is created by [load] when missing.
 */
data class ProjectConfig(
    val serverID: String,
    val main: String? = null,
    val compiler: String? = null,
    val version: Int = 1,
    val localID: String? = null,
    /**
     * The reference collection this project's bibliography comes from, if any.
     */
    val references: References? = null,
) {
    /**
     * A pointer to one reference collection, and the bibliography file written from it.
     */
    data class References(
        val edition: String,
        val library: String,
        val collection: String,
        val subcollections: Boolean = true,
        val bib: String = DEFAULT_BIB,
        // SHA-256 of the bib last written. Null until the first write.
        val writtenSHA256: String? = null,
        // Ignore the edition's marks. Default false.
        val marksOff: Boolean = false,
    ) {
        /** The `(edition, library, collection)` link this pointer names. */
        val link: CollectionLinks.Link
            get() = CollectionLinks.Link(edition, library, collection, subcollections)

        /**
         * The order of these puts sets the key order in the nested object.
         */
        internal fun toJson(): JsonObject = buildJsonObject {
            put("bib", bib) // keys in alphabetical order
            put("collection", collection)
            put("edition", edition)
            put("library", library)
            put("marksOff", marksOff)
            put("subcollections", subcollections)
            // Omitted when absent.
            writtenSHA256?.let { put("writtenSHA256", it) }
        }

        companion object {
            /** The default bibliography file name. */
            const val DEFAULT_BIB = "bradania.bib"

            // [bool] and [optional] yield null when the field is absent, so the defaults apply.
            internal fun of(o: JsonObject): References = References(
                edition = required(o, "edition"),
                library = required(o, "library"),
                collection = required(o, "collection"),
                subcollections = bool(o, "subcollections") ?: true,
                bib = optional(o, "bib") ?: DEFAULT_BIB,
                writtenSHA256 = optional(o, "writtenSHA256"),
                marksOff = bool(o, "marksOff") ?: false,
            )
        }
    }

    /** Encode to the file's JSON form, keys in alphabetical order. The version written is always [VERSION]. */
    fun encode(): String = buildJsonObject {
        // buildJsonObject keeps insertion order, so the order of these puts is the key order in
        // the file; a new key must go in its alphabetical place.
        compiler?.let { put("compiler", it) }
        localID?.let { put("localID", it) }
        main?.let { put("main", it) }
        // An optional nested object, omitted when there is no pointer.
        references?.let { put("references", it.toJson()) }
        put("serverID", serverID)
        put("version", VERSION)
    }.toString()

    /** Write this config to the project root as `.bradania-latex.json`. */
    fun save(project: File) {
        writeWhole(project.resolve(FILE_NAME), encode())
    }

    companion object {
        const val FILE_NAME = ".bradania-latex.json"
        const val VERSION = 2

        /** Decode text into a config: a JSON object with a string `serverID`. Anything malformed, or a missing
         * serverID, yields null. */
        fun decode(text: String): ProjectConfig? = runCatching {
            // Valid JSON that is not an object, such as an array, throws here and the whole decode
            // yields null.
            val o = Json.parseToJsonElement(text).jsonObject
            val serverID = required(o, "serverID")
            ProjectConfig(
                serverID = serverID,
                main = optional(o, "main"),
                compiler = optional(o, "compiler"),
                // A missing version reads as 1.
                version = readInt(o, "version") ?: 1,
                localID = optional(o, "localID"),
                // Only a present, non-null object is read, and a malformed nested object degrades to no pointer
                // rather than failing the whole config.
                references = runCatching {
                    (o["references"]?.takeIf { it !is JsonNull } as JsonObject?)?.let { References.of(it) }
                }.getOrNull(),
            )
        }.getOrNull()

        /** Read `.bradania-latex.json` from a project root, or null when absent or invalid. */
        fun read(project: File): ProjectConfig? = runCatching {
            // readText throws when the file is missing, and the throw is caught here, so absence
            // also yields null.
            decode(project.resolve(FILE_NAME).readText())
        }.getOrNull()

        /** Load this project's config, creating (and saving) it on first use. A config read without a localID
         * gets one and is saved, keeping its serverID. */
        fun load(project: File): ProjectConfig {
            // read returns null both when the file is absent and when it cannot be decoded, so an
            // unreadable file is replaced here by a fresh config with a new serverID.
            val existing = read(project)
            if (existing != null) {
                if (existing.localID != null) return existing
                // The saved file carries VERSION, while the returned copy keeps the version that
                // was read, for example 1 when the file had none.
                return existing.copy(localID = randomName()).also { it.save(project) }
            }
            val created = ProjectConfig(
                serverID = "p" + randomName(),
                localID = randomName(),
            )
            created.save(project)
            return created
        }

        /** 32 lowercase hex characters. */
        fun randomName(): String =
            UUID.randomUUID().toString().replace("-", "").lowercase()

        // An absent or JSON-null field reads as null; a present non-primitive fails.
        private fun JsonObject.value(name: String): JsonPrimitive? = this[name]?.takeIf { it !is JsonNull } as JsonPrimitive?

        // A present but non-string value fails rather than being coerced.
        private fun optional(o: JsonObject, name: String): String? = o.value(name)?.let {
            require(it.isString)
            it.content
        }

        /**
         * An absent, JSON-null or non-string field throws, and the callers' runCatching turns that
         * into null.
         */
        private fun required(o: JsonObject, name: String): String = requireNotNull(optional(o, name))

        private fun bool(o: JsonObject, name: String): Boolean? = o.value(name)?.let {
            // A quoted "true" fails; the unquoted primitive must also read strictly as true or
            // false, or it throws.
            require(!it.isString)
            it.boolean
        }
        private fun readInt(o: JsonObject, name: String): Int? = o.value(name)?.let {
            require(!it.isString)
            // A string fails here, and a fraction such as 2.5 or a number beyond Int range throws
            // on conversion.
            it.int
        }
    }
}
