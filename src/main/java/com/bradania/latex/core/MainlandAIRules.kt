package com.bradania.latex.core

import java.net.URI
import java.text.Normalizer

/**
 * Mainland AI smart fill as a data rule: pure, no Android types. The catalogue comes from the
 * server, and this file only decides when it may be used, which endpoints it permits and which
 * text it withholds.
 */
object MainlandAIRules {

    /**
     * 86,400,000 ms. A maxAgeDays of 7 allows 604,800,000 ms.
     */
    private const val DAY_MILLIS: Long = 24 * 60 * 60 * 1000

    /**
     * True when any of the given regions is the Mainland. Membership is exact (after trimming and
     * ignoring case): only `CN` counts.
     */
    fun isMainland(regions: Collection<String>): Boolean =
        regions.any { it?.trim()?.uppercase() == "CN" }

    /**
     * The catalogue to use, or null for the safe default of behaving as if there were none.
     * Missing, disabled, empty, received at an unknown time, received in the future or received
     * too long ago all resolve to null.
     */
    fun inForce(
        config: MainlandAIConfig?,
        receivedAtMillis: Long?,
        nowMillis: Long,
    ): MainlandAIConfig? {
        val fetched = config ?: return null
        if (!fetched.enabled || fetched.models.isEmpty()) return null
        // A zero or negative receipt time counts as unknown, not as the epoch.
        val sentAt = receivedAtMillis?.takeIf { it > 0 } ?: return null
        // A receipt stamped after now, such as after the clock moved back, is rejected rather than
        // treated as fresh.
        if (nowMillis < sentAt) return null
        // Exactly maxAgeDays old is still in force. One millisecond more is not.
        if (nowMillis - sentAt > fetched.maxAgeDays * DAY_MILLIS) return null
        return fetched
    }

    /**
     * Each model as a provider, tagged with its service and filing.
     */
    fun providers(config: MainlandAIConfig): List<OwnKeyProvider> =
        config.models.map { model ->
            OwnKeyProvider(
                // Keyed by host and raw path. `rawPath`, not `path`: the latter decodes %2F inside
                // a segment, so two different paths could collide on one id. An unparsable URL
                // contributes no path.
                id = "cn:${OwnKeyEndpoint.hostOf(model.baseUrl)}" +
                    runCatching { URI(model.baseUrl).rawPath ?: "" }.getOrDefault(""),
                name = model.provider,
                dialect = model.dialect,
                baseUrl = model.baseUrl,
                suggestedModels = model.models,
                keyPage = null,
                filedService = model.service,
                filingNumber = model.filing,
            )
        }

    /**
     * Permitted when the endpoint is one the catalogue listed: same base URL, same dialect and a
     * listed model.
     */
    fun permits(endpoint: OwnKeyEndpoint, config: MainlandAIConfig): Boolean =
        config.models.any {
            // Base URLs compare as exact strings, so a trailing slash or a case difference does
            // not match.
            it.baseUrl == endpoint.baseUrl && it.dialect == endpoint.dialect &&
                endpoint.model in it.models
        }

    /**
     * True when the text contains a blocked term. Case- and form-insensitive (NFKC, lower case).
     */
    fun withholds(text: String, config: MainlandAIConfig): Boolean {
        if (config.blockedTerms.isEmpty()) return false
        val folded = fold(text)
        // Each term is folded the same way as the text, so full-width or upper-case forms of a
        // term still match.
        return config.blockedTerms.any { folded.contains(fold(it)) }
    }

    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase()
}
