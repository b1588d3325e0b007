package com.bradania.latex.core

import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty

class Texts private constructor(
    val language: AppLanguage,
    private val values: Map<String, String>,
) {
    /**
     * A key missing from values yields the property's own name, never null.
     */
    companion object {
        // Resolves each string property by its own name in this instance's values.
        private val text = ReadOnlyProperty<Texts, String> { texts, property ->
            texts.values[property.name] ?: property.name
        }

        private val tables = ConcurrentHashMap<AppLanguage, Table>()

        /**
         * Each instance is built on first access, and lazy's default locking creates it only once.
         */
        val JA: Texts by lazy { of(AppLanguage.JA) }
        val EN: Texts by lazy { of(AppLanguage.EN) }
        val ZH: Texts by lazy { of(AppLanguage.ZH_HANS) }
    }
}
