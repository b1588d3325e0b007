package com.bradania.latex.core

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Clear-text explanations for pdfTeX errors. A pure pattern table over the raw TeX
 * message. This is a *guide*, not a parser: it recognizes common failures and names
 * what happened and the usual fix.
 */
object ErrorGuide {

    /**
     * The key is the rule key, used to look up the localized text.
     */
    data class Explanation(val key: String, val what: String, val fix: String)

    /** Localized texts for one guide rule. */
    class Text(val what: String, val fix: String)

    class Rule(val key: String, pattern: String) {
        /**
         * Case is ignored, so "emergency stop" matches as well as "Emergency stop".
         */
        val regex = Regex(pattern, RegexOption.IGNORE_CASE)
    }

    /**
     * Order matters: the first rule whose pattern is found wins, so specific messages come before
     * the generic "capacity exceeded" and "Emergency stop" rules.
     */
    val rules: List<Rule> = listOf(
        Rule("unicode_not_set_up", "Unicode character (.) .*not set up"),
        Rule("file_not_found", "File [`']([^']+)' not found"),
        Rule("environment_undefined", "Environment (\\S+) undefined"),
        Rule("begin_end_mismatch", "\\\\begin\\{([^}]+)\\} on input line \\d+ ended by \\\\end"),
        Rule("undefined_control_sequence", "Undefined control sequence"),
        Rule("missing_dollar", "Missing \\$ inserted"),
        Rule("missing_brace", "Missing \\} inserted|Runaway argument|File ended while scanning|Paragraph ended before"),
        Rule("extra_brace", "Too many \\}'s|Extra \\}, or forgotten"),
        Rule("missing_begin_document", "Missing \\\\begin\\{document\\}"),
        Rule("misplaced_alignment", "Misplaced alignment tab character"),
        Rule("double_script", "Double (superscript|subscript)"),
        Rule("no_line_to_end", "There's no line here to end"),
        Rule("option_clash", "Option clash for package ([^\\s.]+)"),
        Rule("already_defined", "Command (\\\\\\S+) already defined"),
        Rule("font_not_found", "The font \\\"?([^\\\"]+?)\\\"? cannot be found"),
        Rule("missing_number", "Missing number, treated as zero|Illegal unit of measure"),
        Rule("capacity_exceeded", "TeX capacity exceeded"),
        Rule("emergency_stop", "Emergency stop"),
    )

    /**
     * Resolve which language to explain in from the device/user preferences.
     */
    fun preferredLanguage(preferred: List<String>): AppLanguage = AppLanguage.resolve(preferred)

    /**
     * The explanation for a raw pdfTeX [message], or null when no rule matches. The
     * `{name}` token is replaced with the offending package/file/command where the raw
     * message gives one.
     */
    fun explain(message: String, language: AppLanguage): Explanation? {
        for (rule in rules) {
            val match = rule.regex.find(message) ?: continue
            // The name is the first capture group, or "" when the pattern has none. For example,
            // "Option clash for package hyperref" gives "hyperref".
            val name = if (match.groups.size > 1) match.groups[1]?.value.orEmpty() else ""
            // A matching rule without localized text ends the search with null; later rules are
            // not tried.
            val text = Texts.of(language).errorText(rule.key) ?: return null
            return Explanation(
                key = rule.key,
                what = text.what.replace("{name}", name),
                fix = text.fix.replace("{name}", name),
            )
        }
        // No rule matched anywhere in the message.
        return null
    }
}
