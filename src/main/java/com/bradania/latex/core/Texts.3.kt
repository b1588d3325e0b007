package com.bradania.latex.core

import java.util.Locale
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * The language picks the table and the locale formats placeholders. Both are fixed for an
 * instance, so switching language needs a new Texts.
 */
class Texts(
    val language: AppLanguage,
    val locale: Locale,
) {
    /**
     * One shared delegate serves every instance, and all per-instance state comes from the
     * receiver.
     */
    companion object {
        /** Looks a string up by the name of the property that delegates to it. */
        private val text: ReadOnlyProperty<Texts, String> = ReadOnlyProperty { texts, property ->
            // Per-language override first; English baseline next.
            translations[texts.language]?.get(property.name)
                ?: english[property.name]
                ?: property.name // visibly untranslated, never a crash
        }
    }

    /**
     * The delegate ignores its own property argument, so each caller passes a reference to itself
     * (::confirmDelete) as the key. The template is looked up on every call, through the same
     * fallback chain as plain strings.
     */
    private fun placeholder(key: KProperty<*>): ReadOnlyProperty<Texts, (String) -> String> =
        ReadOnlyProperty { _, _ -> { value -> formatString(text.getValue(this@Texts, key), value) } }

    /**
     * Templates take one integer, e.g. "Page %d" with 3 gives "Page 3".
     */
    private fun countText(key: KProperty<*>): ReadOnlyProperty<Texts, (Int) -> String> =
        ReadOnlyProperty { _, _ -> { value -> formatString(text.getValue(this@Texts, key), value) } }

    /**
     * Only one argument is supplied. A second specifier throws MissingFormatArgumentException, and
     * a conversion that doesn't fit the value, such as %d given a String, throws
     * IllegalFormatConversionException.
     */
    private fun formatString(
        template: String,
        value: Any,
    ): String = String.format(locale, template, value)

    /**
     * Each property's name is its lookup key. Renaming a property without renaming the matching
     * table keys shows the raw name.
     */
    val sampleName: String by text
    val settings: String by text
    val openFolder: String by text
    val importZip: String by text
    val sampleShort: String by text

    val noProjects: String by text
    val noProjectsHint: String by text
    val createSample: String by text
    val delete: String by text
    val confirmDelete: (String) -> String by placeholder(::confirmDelete)
    val confirmForget: (String) -> String by placeholder(::confirmForget)
    val deleteBody: String by text
    val forgetBody: String by text
    val forget: String by text
    val cancel: String by text
    val notice: String by text
    val importFailed: (String) -> String by placeholder(::importFailed)

    val paneFiles: String by text
    val paneEditor: String by text
    val panePdf: String by text

    val back: String by text
    val showLineInPdf: String by text
    val errorsN: (Int) -> String by countText(::errorsN)
    val compile: String by text
    val makeMain: (String) -> String by placeholder(::makeMain)
    val noFile: String by text
    val pdfPlaceholder: String by text
    val pageN: (Int) -> String by countText(::pageN)
    val errorsTitle: String by text
    val lineN: (Int) -> String by countText(::lineN)
    val close: String by text

    val privacySection: String by text
    val keepCopy: String by text
    val keepCopyFooter: String by text

    val devServer: String by text
    val token: String by text
    val usingDev: (String) -> String by placeholder(::usingDev)
    val devEmpty: String by text
    val done: String by text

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

    val settingsGuide: String by text
    val settingsFaq: String by text
    val settingsTroubleshooting: String by text
    val settingsAbout: String by text
    val settingsDevices: String by text
    val languageFooter: String by text
    val languageSameAsAndroid: String by text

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
}
