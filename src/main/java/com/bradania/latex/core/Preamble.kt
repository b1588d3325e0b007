package com.bradania.latex.core

/**
 * Small, conservative reasoning about what a document's preamble already
 * declares (and so does not need us auto-loading). Heuristic by nature: it
 * recognises the common ways a package is pulled in, nothing more. A false
 * "already declared" would make the editor omit a package the file needs, so
 * unrecognised forms fall back to reading the package as not declared,
 * everywhere except [language], where an unknown name is simply ignored.
 */
object Preamble {

    /**
     * Packages that are pulled in implicitly, so the file gets them without
     * mentioning them itself: package to (document classes, packages) that
     * load it.
     */
    private val loadedBy: Map<String, Pair<Set<String>, Set<String>>> = mapOf(
        "graphicx" to (
            setOf("beamer", "acmart", "elsarticle") to
                setOf("graphics", "pdfpages", "adjustbox", "overpic", "graphbox", "svg", "mwe", "subfigure")
            ),
        // acmart loads it.
        "booktabs" to (setOf("acmart") to emptySet()),
    )

    private val usepackage = Regex("""\\(?:usepackage|RequirePackage)\s*(?:\[[^\]]*])?\s*\{([^}]*)}""")
    private val documentclass = Regex("""\\document(?:class|style)\s*(?:\[[^\]]*])?\s*\{([^}]*)}""")
    private val polyglossia = Regex("""\\set(?:default|main)language\s*(?:\[([^\]]*)])?\s*\{([^}]*)}""")

    /** True when [pkg] is already pulled in by [text] (see [loadedBy]), so
     *  auto-loading it would not help. */
    fun loads(text: String, pkg: String): Boolean {
        // Offsets found in this masked copy are later used to index the original text (see
        // insertionPoint), so the two must line up character for character.
        val scan = TeXSource.masked(text)
        val pre = preambleOf(scan)
        val packages = usepackage.findAll(pre)
            .flatMap { it.groupValues[1].split(',').map(String::trim) }
            .toSet()
        if (pkg in packages) return true
        // A package with no known implicit loaders is read as not declared.
        val (classes, loaders) = loadedBy[pkg] ?: return false
        val cls = documentclass.find(pre)?.groupValues?.get(1)?.trim()
        return cls in classes || packages.any { it in loaders }
    }

    /**
     * [text] with `\usepackage{pkg}` spliced in right after the latest already
     * loaded package, or null when the preamble has no `\documentclass` to
     * anchor the insertion on.
     */
    fun adding(text: String, pkg: String): String? {
        val at = insertionPoint(text) ?: return null
        // The newline goes first because the splice point sits at a line end, so the new command
        // starts a line of its own.
        return text.substring(0, at) +
            "\n\\usepackage{$pkg}" +
            text.substring(at)
    }

    /**
     * Where an inserted `\usepackage` line can be spliced in (at the end of the
     * line of the latest loaded package, or of `\documentclass` when there is
     * none), or null when [text] is not a standalone document.
     */
    fun insertionPoint(text: String): Int? {
        val scan = TeXSource.masked(text)
        val preamble = preambleOf(scan)
        val cls = documentclass.find(preamble) ?: return null
        // Searching only after the class match means a `\RequirePackage` placed before
        // `\documentclass` is never chosen as the anchor.
        val last = usepackage.findAll(preamble, startIndex = cls.range.last + 1).lastOrNull()
            ?: cls
        return TeXSource.lineEnd(text, last.range.last + 1)
    }

    private fun preambleOf(masked: String): String {
        // Without `\begin{document}`, the whole text is read as the preamble.
        val end = masked.indexOf("\\begin{document}")
        return if (end < 0) masked else masked.substring(0, end)
    }

    /**
     * Babel language name to its BCP-47 tag. Unknown names are dropped, so
     * the language is then simply left unknown.
     */
    private val babelTags = mapOf(
        "english" to "en", "american" to "en-US", "usenglish" to "en-US", "americanenglish" to "en-US",
        "british" to "en-GB", "ukenglish" to "en-GB", "britishenglish" to "en-GB",
        "australian" to "en-AU", "canadian" to "en-CA", "newzealand" to "en-NZ",
        "german" to "de", "ngerman" to "de", "austrian" to "de-AT", "naustrian" to "de-AT",
        "swissgerman" to "de-CH", "nswissgerman" to "de-CH",
        "french" to "fr", "francais" to "fr", "acadian" to "fr-CA", "canadien" to "fr-CA",
        "spanish" to "es", "mexican" to "es-MX", "italian" to "it",
        "portuguese" to "pt-PT", "portuges" to "pt-PT", "brazil" to "pt-BR", "brazilian" to "pt-BR",
        "brazilianportuguese" to "pt-BR",
        "dutch" to "nl", "flemish" to "nl-BE", "swedish" to "sv", "danish" to "da",
        "norsk" to "nb", "norwegian" to "nb", "bokmal" to "nb", "nynorsk" to "nn",
        "finnish" to "fi", "polish" to "pl", "czech" to "cs", "slovak" to "sk",
        "slovene" to "sl", "slovenian" to "sl", "croatian" to "hr", "serbian" to "sr",
        "hungarian" to "hu", "magyar" to "hu", "romanian" to "ro", "russian" to "ru",
        "ukrainian" to "uk", "bulgarian" to "bg", "greek" to "el", "turkish" to "tr",
        "catalan" to "ca", "basque" to "eu", "galician" to "gl", "estonian" to "et",
        "latvian" to "lv", "lithuanian" to "lt", "icelandic" to "is", "irish" to "ga",
        "welsh" to "cy", "hebrew" to "he", "arabic" to "ar", "farsi" to "fa", "persian" to "fa",
        "urdu" to "ur", "hindi" to "hi", "bengali" to "bn", "marathi" to "mr", "tamil" to "ta",
        "telugu" to "te", "kannada" to "kn", "malayalam" to "ml", "gujarati" to "gu",
        "punjabi" to "pa", "odia" to "or", "thai" to "th", "vietnamese" to "vi",
        "indonesian" to "id", "bahasa" to "id", "bahasai" to "id", "malay" to "ms",
        "bahasam" to "ms", "korean" to "ko", "japanese" to "ja", "chinese" to "zh-Hans",
        "afrikaans" to "af", "albanian" to "sq",
    )

    /**
     * The preamble's primary document language as a BCP-47 tag, or null when
     * nothing maps. Polyglossia's main language wins, then babel's options
     * (`main=`, else the last known option, else the class options), then the
     * document class and the CJK packages. Reads the preamble only.
     */
    fun language(text: String): String? {
        val pre = preambleOf(TeXSource.masked(text))
        // Polyglossia settles the answer outright. An unknown name here returns null without ever
        // consulting babel.
        polyglossia.findAll(pre).lastOrNull()?.let {
            val name = it.groupValues[2].trim()
            // Variant and name are joined as "variant + name". For example,
            // `[variant=british]{english}` looks up "britishenglish" and gives en-GB; an unknown
            // combination falls back to the bare name.
            val variant = options(it.groupValues[1]).firstOrNull { opt -> opt.startsWith("variant=") }
                ?.removePrefix("variant=")
            return variant?.let { tag(it + name) } ?: tag(name)
        }
        // Only the text between the first `[` and the next `]` counts as options; with no bracket
        // the options are empty.
        val uses = usepackage.findAll(pre).map { options(it.value.substringAfter('[', "").substringBefore(']', "")) to
            it.groupValues[1].split(',').map(String::trim) }.toList()
        val packages = uses.flatMap { (_, pkgs) -> pkgs }.toSet()
        val klass = documentclass.find(pre)
        // Source order: the last loaded option is the primary.
        uses.lastOrNull { "babel" in it.second }?.let { (opts, _) ->
            opts.firstOrNull { it.startsWith("main=") }?.let { return tag(it.removePrefix("main=")) }
            // Options that are not languages (such as `shorthands=off`) are skipped, so
            // `[english,ngerman]` gives de.
            opts.mapNotNull(::tag).lastOrNull()?.let { return it }
            klass?.let {
                options(it.value.substringAfter('[', "").substringBefore(']', ""))
                    .mapNotNull(::tag).lastOrNull()?.let { tag -> return tag }
            }
        }
        // Japanese and Chinese document classes imply the language before any
        // CJK package does.
        klass?.groupValues?.get(1)?.trim()?.let { cls ->
            when {
                // Babel finding nothing falls through to these class checks rather than returning.
                cls in japaneseClasses -> return "ja"
                cls.startsWith("ltjs") || cls.startsWith("bxjs") || cls.startsWith("jlreq") -> return "ja"
                cls.startsWith("ctex") -> return "zh-Hans"
            }
        }
        // Packages are checked only after the class, so a Japanese class wins over `xeCJK`.
        if ("luatexja" in packages || "zxjatype" in packages || "luatexja-preset" in packages) return "ja"
        if ("ctex" in packages || "xeCJK" in packages) return "zh-Hans"
        if ("kotex" in packages) return "ko"
        return null
    }

    /** The Japanese document classes. */
    private val japaneseClasses = setOf(
        "jsarticle", "jsbook", "jsreport", "jarticle", "jbook", "jreport",
        "ujarticle", "ujbook", "ujreport", "tarticle", "tbook", "treport",
        "jlreq",
    )

    /** The `key,key=value` options inside a `[...]` group, trimmed, empty
     *  ones dropped. `key=value` is kept whole (`variant=...`). */
    private fun options(group: String): List<String> =
        group.split(',').map(String::trim).filter(String::isNotEmpty)

    /** A babel language/option name as a tag, or null when unknown. */
    private fun tag(name: String): String? = babelTags[name.lowercase()]
}
