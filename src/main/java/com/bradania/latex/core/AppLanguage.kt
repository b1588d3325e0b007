package com.bradania.latex.core

import java.text.Collator
import java.util.Locale

/**
 * The languages the app ships, identified by BCP-47 tags, each with its name
 * in its own language.
 */
enum class AppLanguage(val id: String, val endonym: String) {
    /**
     * Ids must stay unique, since of returns the first entry whose id matches.
     */
    AR("ar", "العربية"),
    BN("bn", "বাংলা"),
    CA("ca", "Català"),
    CS("cs", "Čeština"),
    DA("da", "Dansk"),
    DE("de", "Deutsch"),
    EL("el", "Ελληνικά"),
    EN("en", "English"),
    ES("es", "Español"),
    FI("fi", "Suomi"),
    FR("fr", "Français"),
    GU("gu", "ગુજરાતી"),
    HE("he", "עברית"),
    HI("hi", "हिन्दी"),
    HR("hr", "Hrvatski"),
    HU("hu", "Magyar"),
    ID("id", "Bahasa Indonesia"),
    IT("it", "Italiano"),
    JA("ja", "日本語"),
    KN("kn", "ಕನ್ನಡ"),
    KO("ko", "한국어"),
    ML("ml", "മലയാളം"),
    MR("mr", "मराठी"),
    MS("ms", "Bahasa Melayu"),
    NB("nb", "Norsk Bokmål"),
    NL("nl", "Nederlands"),
    OR("or", "ଓଡ଼ିଆ"),
    PA("pa", "ਪੰਜਾਬੀ"),
    PL("pl", "Polski"),
    PT_BR("pt-BR", "Português (Brasil)"),
    PT_PT("pt-PT", "Português (Portugal)"),
    RO("ro", "Română"),
    RU("ru", "Русский"),
    SK("sk", "Slovenčina"),
    SL("sl", "Slovenščina"),
    SV("sv", "Svenska"),
    TA("ta", "தமிழ்"),
    TE("te", "తెలుగు"),
    TH("th", "ไทย"),
    TR("tr", "Türkçe"),
    UK("uk", "Українська"),
    UR("ur", "اردو"),
    VI("vi", "Tiếng Việt"),
    ZH_HANS("zh-Hans", "中文（简体）"),
    ZH_HANT("zh-Hant", "中文（繁體）");

    val locale: Locale get() = Locale.forLanguageTag(id)

    /**
     * The site path for this language: empty for English (the unprefixed root),
     * a language section ending in `/` for every other language.
     */
    private val sitePath: String
        get() = when (this) {
            EN -> ""
            ZH_HANS -> "zh-hans/"
            ZH_HANT -> "zh-hant/"
            PT_BR -> "pt/"
            PT_PT -> "pt-pt/"
            NB -> "no/"
            else -> id + "/"
        }

    /**
     * The public LaTeX page in this language —
     * `https://docs.example/<section>/latex/#<fragment>`.
     */
    fun siteUrl(fragment: String? = null): String =
        "https://docs.example/${sitePath}latex/${fragment?.let { "#$it" }.orEmpty()}"

    /**
     * The on-site guide article for [platform] in this language, optionally a
     * specific [page] and [anchor]; the platform is passed as a `?platform=` parameter.
     */
    fun guideUrl(platform: String, page: String? = null, anchor: String? = null): String =
        "https://docs.example/${sitePath}latex/guide/${page?.let { "$it/" }.orEmpty()}" +
            "?platform=$platform${anchor?.let { "#$it" }.orEmpty()}"

    /** True for the right-to-left languages the app ships: Arabic, Hebrew and Urdu. */
    val rightToLeft: Boolean get() = this == AR || this == HE || this == UR

    companion object {
        /** The fixed order in which the language picker lists the languages. */
        val pickerOrder: List<AppLanguage> by lazy {
            // Every tag here must be the id of an entry, or the !! throws on first access; this
            // list holds all 45 ids.
            listOf(
                "id", "ms", "ca", "cs", "da", "de", "en", "es", "fr", "hr",
                "it", "hu", "nl", "nb", "pl", "pt-BR", "pt-PT", "ro", "sk", "sl",
                "fi", "sv", "vi", "tr", "el", "ru", "uk", "he", "ur", "ar",
                "mr", "hi", "bn", "pa", "gu", "or", "ta", "te", "kn", "ml",
                "th", "ko", "zh-Hans", "zh-Hant", "ja",
            ).map { of(it)!! }
        }

        /** Resolves a BCP-47 tag exactly; null if it is not one we ship. */
        fun of(id: String): AppLanguage? = entries.firstOrNull { it.id == id }

        /** All languages sorted by endonym with the root-locale collator. */
        internal fun collated(): List<AppLanguage> {
            // The root collator gives the same order whatever the device locale is.
            val collator = Collator.getInstance(Locale.ROOT)
            return entries.sortedWith(compareBy(collator) { it.endonym })
        }

        /**
         * The effective matching chain: the system tags that match the chosen
         * language first (or the chosen id itself if none does), then the rest
         * of the system's preference order. [resolve] consumes exactly this list.
         */
        fun preferring(chosen: AppLanguage?, system: List<String>): List<String> =
            if (chosen == null) system
            else system.partition { match(it) == chosen }.let { (same, rest) ->
                // Partition by what a tag matches, not how it is spelled.
                (same.ifEmpty { listOf(chosen.id) }) + rest
            }

        /**
         * Walks [preferred] in order until a tag matches a shipped language.
         * Falls back to English.
         */
        fun resolve(preferred: List<String>): AppLanguage =
            preferred.firstNotNullOfOrNull { match(it) } ?: EN

        /**
         * Maps a system language tag ("en-US", "zh-Hans-TW", "nb-NO"…) to the
         * shipped language it stands for, or null if there is none.
         */
        fun match(tag: String): AppLanguage? {
            val normalized = tag.trim().replace('_', '-')
            if (normalized.isEmpty()) return null
            // Exact ids such as "pt-BR" or "zh-Hant" resolve here; the lookup is case-sensitive,
            // so "zh-hant" goes on to the subtag parsing below.
            of(normalized)?.let { return it }

            // Empty pieces are dropped so "en--US" or a trailing "-" still parses; subtags are
            // uppercased so "Hans" and "tw" compare as "HANS" and "TW".
            val parts = normalized.split('-').filter { it.isNotEmpty() }
            val subtags = parts.drop(1).map { it.uppercase(Locale.ROOT) }
            // A tag made only of separators, such as "-", has no base and matches nothing.
            val base = parts.firstOrNull()?.lowercase(Locale.ROOT) ?: return null

            // Any "pt" tag without a PT region, such as "pt-AO", maps to PT_BR.
            return when (base) {
                "in" -> ID           // legacy code for Indonesian
                "iw" -> HE           // legacy code for Hebrew
                "nb", "nn", "no" -> NB
                "pt" -> if ("PT" in subtags) PT_PT else PT_BR
                "zh" -> when {
                    // An explicit script wins; otherwise Taiwan, Hong Kong and
                    // Macau mean Traditional, everything else Simplified.
                    "HANS" in subtags -> ZH_HANS
                    "HANT" in subtags -> ZH_HANT
                    // "zh-TW" gives ZH_HANT and "zh-CN" gives ZH_HANS, but "zh-Hans-TW" stays
                    // Simplified because the script is checked first.
                    subtags.any { it == "TW" || it == "HK" || it == "MO" } -> ZH_HANT
                    else -> ZH_HANS
                }
                else -> of(base)
            }
        }

        /**
         * The locale for formatting numbers and dates: the first preferred tag
         * that matches [language] (else the language's own locale), forced to
         * Latin digits where the locale allows it.
         */
        fun formattingLocale(language: AppLanguage, preferred: List<String>): Locale {
            // match accepts underscores but forLanguageTag does not, so "de_AT" must become
            // "de-AT" before it is parsed.
            val tag = preferred.firstOrNull { match(it) == language }?.replace('_', '-')
            // forLanguageTag yields an empty language for an ill-formed tag; such a tag falls back
            // to the language's own locale instead.
            val base = tag?.let { Locale.forLanguageTag(it) }?.takeIf { it.language.isNotEmpty() }
                ?: language.locale
            // Locale.Builder.setLocale throws on a locale that is not well-formed; in that case
            // the base locale is returned without the Latin-digit keyword.
            return runCatching {
                Locale.Builder().setLocale(base).setUnicodeLocaleKeyword("nu", "latn").build()
            }.getOrDefault(base)
        }
    }
}
