package com.bradania.latex.core

import kotlin.properties.ReadOnlyProperty

// Wraps a fixed value, such as a formatting lambda, as a read-only delegate.
private fun <F> constant(value: F) = ReadOnlyProperty<Texts, F> { _, _ -> value }

/**
 * loc is only passed to plural and may be null. strings maps keys to texts. Plain texts read it by
 * property name, and formatted texts read it by fixed dotted keys.
 */
class Texts(private val loc: String?, private val strings: Map<String, String>) {

    /** Picks the plural form of the text under [key] for [count]. */
    private fun countText(count: Int, key: String): String = plural(loc, count, strings[key] ?: key)

    val outlineEmpty by text
    val kindFrame by text
    val kindFigure by text
    val kindTable by text
    val kindEquation by text

    // ── Search & replace ────────────────────────────────────────────────────

    val searchField by text
    val replaceField by text
    val searchRegex by text
    val searchCase by text
    val searchWholeWord by text
    val replace by text
    val replaceAll by text
    /**
     * Counted texts use dotted keys, not property names. Each one returns a function of the count,
     * and plural chooses the form for loc. If the key is missing, the key itself is passed to
     * plural.
     */
    val searchMatches by constant { count: Int -> countText(count, "search.matches") }
    val searchNoMatches by text
    val searchTooMany by text
    val searchInvalid by constant { msg: String -> "${strings["search.invalidPrefix"]} $msg" }
    val replacedN by constant { count: Int -> countText(count, "replace.replaced") }
    val confirmReplaceAll by constant { count: Int -> countText(count, "replace.confirmAll") }

    // ── Figure / table insertion + equation preview + spell check ───────────
    val insertFigure by text
    val insertTable by text
    val editTable by text
    val wordCount by text
    val mathPreview by text
    val mathPreviewFailed by text
    val spellNoSuggestions by text

    // ── Figure and table dialogs ────────────────────────────────────────────
    val fromPhotos by text
    val fromFiles by text
    val figureCopiesTo by constant { file: String -> "${strings["figure.copiesTo"]} $file" }
    val caption by text
    val label by text
    val figureWidth by text
    val addToPreamble by constant { cmd: String -> "${strings["figure.addToPreamble"]} æ$cmdÆ{}" }
    val insert by text
    val figureFormats by text
    val figureFailed by text
    val tableAddRow by text
    val tableAddColumn by text
    val tableRemoveRow by text
    val tableRemoveColumn by text
    val alignLeft by text
    val alignCenter by text
    val alignRight by text
    val tableRules by text
    val rulesNone by text
    val rulesHeader by text
    val rulesAll by text
    val tableBooktabs by text
    val tableVerticalLines by text
    val tableFloat by text
    val tableCellsHint by text

    // ── Word count ──────────────────────────────────────────────────────────
    val wcText by text
    val wcHeaders by text
    val wcOther by text
    val wcTotal by text
    val wcHeadings by text
    val wcFloats by text
    val wcInlineMath by text
    val wcDisplayMath by text
    val wcProject by text
    val wcByFile by text
    val wcRules by text

    // ── New project from template, spell check, licences ────────────────────
    val newFromTemplate by text
    val projectName by text
    val create by text
    val templateGroupGeneral by text
    val templateGroupJournal by text
    val templateGroupCjk by text
    val spellCheck by text
    val spellCheckFooter by text
    val spellCheckEnglish by text
    val licences by text

    // ── In-app update ───────────────────────────────────────────────────────
    val updateRequiredTitle by text
    val updateRequiredBody by text
    val updateAvailableTitle by text
    /**
     * Every "{0}" in the entry is replaced by the version. If the entry is missing, the text is
     * empty.
     */
    val updateAvailableBody by constant { version: String -> strings["update.availableBody"]?.replace("{0}", version) ?: "" }
    val update by text
    val later by text
    val quit by text

    // ── References (cite and check) ─────────────────────────────────────────
    val refsCite by text
    val refsCiteTitle by text
    val refsCiteSearch by text
    val refsNoPapers by text
    val refsNoPapersHint by text
    val refsRetracted by text
    val refsPitchTitle by text
    val refsPitchCite by text
    val refsPitchSend by text
    val refsPitchCheck by text
    val refsPitchRequirement by text
    /**
     * A missing piece becomes empty, so the spaces and the dash still appear around the key and
     * file.
     */
    val refsAdded by constant { key: String, file: String ->
        "${strings["refs.added"] ?: ""} $key — ${strings["refs.addedTo"] ?: ""} $file"
    }
    val refsFindingRetracted by constant { title: String, by: String ->
        "${strings["refs.finding.1"] ?: ""}: $title — ${strings["refs.finding.retractedBy"] ?: ""} $by"
    }
    val refsFindingConcern by constant { title: String, by: String ->
        "${strings["refs.finding.1"] ?: ""}: $title — ${strings["refs.finding.concernBy"] ?: ""} $by"
    }
    val refsFindingCorrected by constant { old: String, new: String ->
        "${strings["refs.finding.1"] ?: ""}: $old → $new"
    }
    val refsFindingNotInBib by constant { key: String ->
        "$key — ${strings["refs.finding.notInBib"] ?: ""}"
    }
    val refsCheckTitle by text
    val refsTexErrors by text

    /**
     * The key for each plain text is the property name itself, such as "outlineEmpty", so renaming
     * a property changes which entry it reads. A missing entry shows the name itself. The lookup
     * runs on every read.
     */
    companion object {
        // Looks each plain text up under its property name.
        private val text = ReadOnlyProperty<Texts, String> { thisRef, property ->
            thisRef.strings[property.name] ?: property.name
        }
    }
}
