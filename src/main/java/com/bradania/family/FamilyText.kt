package com.bradania.family

/** How a product's texts are looked up by language. */
object FamilyText {
    /**
     * The keys to try for a language id, most specific first: `pt-BR` gives `pt-BR`, `pt`;
     * `zh-Hans` gives `zh-Hans`, `zh`; `de` gives `de`. No other language is added, so a text
     * missing in the user's language is left to the app's own words.
     */
    fun languageKeys(language: String): List<String> {
        val keys = mutableListOf<String>()
        var tag = language.replace('_', '-')
        while (tag.isNotEmpty()) {
            keys += tag
            tag = tag.substringBeforeLast('-', "")
        }
        return keys
    }
}
