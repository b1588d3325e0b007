/*
 * Turns a loosely typed JSON element into a MainlandAIConfig. decode walks the "models" array and
 * checks each object through the private text helper and OwnKeyProvider's URL normalizer and
 * dialect lookup, keeping only entries that pass every check. It then reads the top-level keys,
 * using defaults where a value is missing or mistyped.
 */
package com.bradania.latex.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Provider configuration.
 *
 * Decode is defensive: only complete providers with a valid HTTPS base and a concrete model
 * allowlist are retained. Malformed entries are ignored without failing the whole document.
 */
data class MainlandAIConfig(
    val enabled: Boolean,
    val models: List<Model>,
    val blockedTerms: List<String> = emptyList(),
    val onlineNumber: String? = null,
    val termsUrl: String? = null,
    val reportUrl: String? = null,
    val maxAgeDays: Int = DEFAULT_MAX_AGE_DAYS,
) {
    /**
     * One provider entry; models holds the trimmed, non-empty model identifiers allowed for it.
     */
    data class Model(
        val provider: String,
        val service: String,
        val filing: String,
        val baseUrl: String,
        val dialect: OwnKeyProvider.Dialect,
        val models: List<String>,
    )

    companion object {
        /**
         * Used when maxAgeDays is absent or not an integer.
         */
        const val DEFAULT_MAX_AGE_DAYS = 30

        /**
         * Returns null only when value is not a JSON object; an object whose entries all fail
         * still yields a config with an empty models list.
         */
        fun decode(value: JsonElement?): MainlandAIConfig? {
            val obj = value as? JsonObject ?: return null

            val models = (obj["models"] as? JsonArray)
                .orEmpty()
                .mapNotNull { element ->
                    val model = element as? JsonObject ?: return@mapNotNull null
                    val provider = model.text("provider") ?: return@mapNotNull null
                    val service = model.text("service") ?: return@mapNotNull null
                    val filing = model.text("filing") ?: return@mapNotNull null
                    val baseUrl = model.text("baseURL")
                        ?.let(OwnKeyProvider::normalizedBaseUrl)
                        ?.takeIf { it.startsWith("https://") }
                        ?: return@mapNotNull null
                    // A missing dialect defaults to "openai", but an unrecognized name makes
                    // Dialect.of return null and drops the entry.
                    val dialect = OwnKeyProvider.Dialect.of(model.text("dialect") ?: "openai")
                        ?: return@mapNotNull null
                    // Non-string items are skipped and blank ones are removed; if nothing remains,
                    // as with ["", 3], the entry is dropped.
                    val allowedModels = (model["models"] as? JsonArray)
                        .orEmpty()
                        .mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                        .map(String::trim)
                        .filter(String::isNotEmpty)
                        .takeIf(List<String>::isNotEmpty)
                        ?: return@mapNotNull null

                    Model(provider, service, filing, baseUrl, dialect, allowedModels)
                }

            // Strings are rejected before parsing, so only a JSON boolean true enables the config,
            // not "true". The same goes for maxAgeDays: "7" falls back to 30, 2.5 also gives 30,
            // and 0 or -5 become 1.
            return MainlandAIConfig(
                enabled = (obj["enabled"] as? JsonPrimitive)
                    ?.takeUnless(JsonPrimitive::isString)
                    ?.booleanOrNull == true,
                models = models,
                blockedTerms = (obj["blockedTerms"] as? JsonArray)
                    .orEmpty()
                    .mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                    .map(String::trim)
                    .filter(String::isNotEmpty),
                onlineNumber = obj.text("onlineNumber"),
                termsUrl = obj.text("termsURL"),
                reportUrl = obj.text("reportURL"),
                maxAgeDays = ((obj["maxAgeDays"] as? JsonPrimitive)
                    ?.takeUnless(JsonPrimitive::isString)
                    ?.intOrNull ?: DEFAULT_MAX_AGE_DAYS)
                    .coerceAtLeast(1),
            )
        }

        /**
         * Only string primitives count, and trimmed blanks become null, so "  " and 42 both read
         * as absent.
         */
        private fun JsonObject.text(name: String): String? =
            (get(name) as? JsonPrimitive)
                ?.takeIf(JsonPrimitive::isString)
                ?.content
                ?.trim()
                ?.takeIf(String::isNotEmpty)
    }
}
