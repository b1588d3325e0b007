package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.Appearance
import com.bradania.latex.core.EditorPreferences
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.PDFPageLook
import com.bradania.latex.core.PageColor
import java.net.URI
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The preferences, held as state so the screens follow them live.
 *
 * Every change is written to [prefs] the moment it happens.
 */
class AppSettings(
    private val prefs: Prefs,
    private val override: Pair<String, String>? = null,
) {
    var keepWorkingCopy by flag("keepWorkingCopy", default = true)
        private set

    /** The dev server's address and token. */
    var devServer by text("devServer")
        private set
    var devToken by text("devToken")
        private set

    /** The co-editing relay address, and the e-mail address used with it. */
    var devCoedit by text("devCoedit")
        private set
    var devCoeditEmail by text("devCoeditEmail")
        private set

    var spellCheck by flag("spellCheck", default = true)
        private set
    var mathPreview by flag("mathPreview", default = true)
        private set

    var appearance by stored("appearance", Appearance::stored) { it.id }
        private set

    /** The editor's text size, normalized through [EditorPreferences.fontSize]. */
    var editorFontSize by stored("editorFontSize", { EditorPreferences.fontSize(it?.toIntOrNull()) }, Int::toString)
        private set
    var completion by flag("completion", default = true)
        private set
    var lineNumbers by flag("lineNumbers", default = false)
        private set

    /** The look of the PDF pages: whether they render inverted, and the colour the page stands on. */
    var darkPdfPages by flag("darkPdfPages", default = false)
        private set
    var pageColor by stored("pageColor", PageColor::stored) { it.stored }
        private set

    val pdfPageLook: PDFPageLook
        get() = PDFPageLook(darkPdfPages, pageColor)

    /** Version history: on by default. */
    var keepsHistory by flag("history.on", default = true)
        private set
    var historyDays by number("history.days", default = HistoryStore.Limits.STANDARD.days)
        private set
    /**
     * The stored limit is in bytes and is shown in whole megabytes, e.g. 1048576 bytes shr 20
     * gives 1.
     */
    var historyMegabytes by number("history.megabytes", default = (HistoryStore.Limits.STANDARD.bytes shr 20).toInt())
        private set

    fun changeKeepsHistory(v: Boolean) { keepsHistory = v }
    fun changeHistoryDays(v: Int) { historyDays = v }
    fun changeHistoryMegabytes(v: Int) { historyMegabytes = v }

    /**
     * Widened to Long before shifting: 2048 shl 20 as an Int would overflow (2^31), while as a
     * Long it gives 2147483648 bytes.
     */
    val historyLimits: HistoryStore.Limits
        get() = HistoryStore.Limits(historyDays, historyMegabytes.toLong() shl 20)

    fun changeKeepWorkingCopy(v: Boolean) { keepWorkingCopy = v }
    fun changeSpellCheck(v: Boolean) { spellCheck = v }
    fun changeMathPreview(v: Boolean) { mathPreview = v }
    fun changeAppearance(v: Appearance) { appearance = v }

    /**
     * The size is normalized before comparing, and it is written only when it actually changes, so
     * equal values cause no write.
     */
    fun changeEditorFontSize(v: Int) {
        val size = EditorPreferences.fontSize(v)
        if (size != editorFontSize) editorFontSize = size
    }
    fun changeCompletion(v: Boolean) { completion = v }
    fun changeLineNumbers(v: Boolean) { lineNumbers = v }
    fun changeDarkPdfPages(v: Boolean) { darkPdfPages = v }
    fun changePageColor(v: PageColor) { if (v != pageColor) pageColor = v }

    /**
     * Trimmed so that surrounding whitespace, which would make URI parsing fail or alter the
     * token, never reaches prefs.
     */
    fun changeDevServer(v: String) { devServer = v.trim() }
    fun changeDevToken(v: String) { devToken = v.trim() }
    fun changeDevCoedit(v: String) { devCoedit = v.trim() }
    fun changeDevCoeditEmail(v: String) { devCoeditEmail = v.trim() }

    /** A relay address that takes precedence over the typed one. */
    var coeditOverride: String? = null

    /** The relay address in use: [coeditOverride] if set, else the typed address while [allowSaved]
     *  is on; null when there is none or it isn't an http(s) URL. */
    val devCoeditRelay: String?
        get() =
            (coeditOverride ?: if (allowSaved) devCoedit else null)
                ?.takeIf { runCatching { URI(it).scheme in setOf("http", "https") }.getOrDefault(false) }

    /** URL and token in use: the injected pair when there is one, otherwise the typed ones. */
    val serverUrl: String get() = override?.first ?: devServer
    val serverToken: String get() = override?.second ?: devToken
    /**
     * Neither this nor coeditOverride is kept in prefs; both start fresh with each instance. When
     * false, serverUrl still returns the typed address, but usesDevServer is false unless a pair
     * was injected.
     */
    var allowSaved: Boolean = true

    /** A pair is injected or saved values are allowed, the token is set, and the URL is http(s). */
    val usesDevServer: Boolean
        get() = (override != null || allowSaved) &&
            serverToken.isNotEmpty() &&
            runCatching { URI(serverUrl).scheme in setOf("http", "https") }.getOrDefault(false)

    companion object {
        val HISTORY_DAYS = listOf(7, 30, 90)
        val HISTORY_MEGABYTES = listOf(100, 500, 2048)
    }

    /** A preference the prefs hold as a string: held as state, so the screens follow live. */
    private fun <T> stored(key: String, read: (String?) -> T, write: (T) -> String) =
        object : ReadWriteProperty<Any?, T> {
            // Each preference is read from prefs once, when the property is created; later outside
            // changes to prefs are not seen. The setter updates the state first and then writes
            // the string back.
            var value by mutableStateOf(read(prefs.string(key)))

            override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                this.value = value
                prefs.putString(key, write(value))
            }
        }

    /**
     * Only the exact strings "true" and "false" parse; anything else, such as "TRUE" or "1",
     * yields the default.
     */
    private fun flag(key: String, default: Boolean) =
        stored(key, { it?.toBooleanStrictOrNull() ?: default }, Boolean::toString)

    /**
     * An unparseable value falls back to the default; no range is enforced here.
     */
    private fun number(key: String, default: Int) =
        stored(key, { it?.toIntOrNull() ?: default }, Int::toString)

    private fun text(key: String) = stored(key, { it ?: "" }, { it })
}
