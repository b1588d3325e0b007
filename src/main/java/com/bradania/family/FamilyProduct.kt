package com.bradania.family

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One app of the family as the product list describes it: where it runs, how it is got there,
 * and its texts by field and language key.
 */
@Serializable
data class FamilyProduct(
    val id: String,
    val androidPackage: String? = null,
    /** A web page for getting it on Android outside the store. */
    val androidPage: String? = null,
    val desktopPages: Map<FamilyDownloadSystem, String> = emptyMap(),
    val platforms: List<FamilyPlatform> = emptyList(),
    val texts: Map<FamilyTextField, Map<String, String>> = emptyMap(),
    /** The listing app's own rules for noticing it; never part of the shared list. */
    @Transient val rules: List<FamilyNoticeRule> = emptyList(),
    /** The bundled product a listed one was merged over, for [FamilyTextPrecedence]. */
    @Transient val bundled: FamilyProduct? = null,
) {
    /** The download page for [system], if it has one. */
    fun desktopPage(system: FamilyDownloadSystem): String? = desktopPages[system]

    /**
     * Its text for [field] under the first of [keys] that has one, taken by [precedence] from the
     * bundled and the listed product; else [fallback]'s; else empty.
     */
    fun text(
        field: FamilyTextField,
        keys: List<String>,
        precedence: FamilyTextPrecedence,
        fallback: (FamilyTextField) -> String?,
    ): String {
        val listed = keys.firstNotNullOfOrNull { texts[field]?.get(it) }
        val own = keys.firstNotNullOfOrNull { bundled?.texts?.get(field)?.get(it) }
        val chosen = when (precedence) {
            FamilyTextPrecedence.BUNDLED_WINS -> own ?: listed
        }
        return chosen ?: fallback(field) ?: ""
    }
}
