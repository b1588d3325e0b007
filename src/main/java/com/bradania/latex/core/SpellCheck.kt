package com.bradania.latex.core

import java.util.BitSet

/**
 * Which words deserve a dictionary lookup, in the same token-aware spirit as
 * [WordCount]: the writing in the body, not its machinery.
 *
 * Comments, verbatim, math, the preamble and the arguments of known commands
 * and environments are skipped. Only prose that TeX typesets is prose.
 */
object SpellCheck {

  /** A word to look up, as a range [start, end) into the text given to [words]. */
  data class Word(val start: Int, val end: Int) {
    fun of(text: String) = text.substring(start, end)
  }

  /** Commands whose arguments, options included, carry prose. */
  private val PROSE_OPTIONS = setOf("item", "section", "subsection", "subsubsection",
    "chapter", "part", "paragraph", "caption", "footnote")

  /** Mandatory arguments (how many) after each command's options, per name. */
  private val CODE_ARGUMENTS: Map<String, Int> = buildMap {
    // A later add for the same name would overwrite the earlier count.
    fun add(n: Int, names: String) { for (it in names.split(' ')) this[it] = n }
    add(1, "label ref eqref autoref cref Cref pageref nameref vref labelcref cpageref cite citep citet citealp citealt citeauthor citeyear Citep Citet parencite Parencite textcite Textcite autocite Autocite footcite smartcite supercite nocite fullcite citetitle citenum usepackage RequirePackage documentclass input include includeonly subfile includegraphics bibliography bibliographystyle addbibresource url nolinkurl path texttt verb lstinline begin end pagestyle thispagestyle pagenumbering hspace vspace color pagecolor graphicspath hypersetup geometry lstset captionsetup setmainfont setsansfont setmonofont setCJKmainfont newfontfamily selectlanguage bibitem fontfamily usetikzlibrary tikzset pgfplotsset newcounter stepcounter refstepcounter value arabic roman alph cline includepdf href hyperlink hypertarget textcolor colorbox")
    add(2, "setlength addtolength setcounter addtocounter definecolor newtheorem renewcommand newcommand providecommand DeclareMathOperator colorlet multicolumn multirow")
    add(3, "newenvironment renewenvironment")
  }

  /** Mandatory arguments per environment name (command counts are added on top). */
  private val ENVIRONMENT_ARGUMENTS = mapOf(
    "tabular" to 1, "tabular*" to 2, "tabularx" to 2, "array" to 1, "minipage" to 1,
    "subfigure" to 1, "subtable" to 1, "wrapfigure" to 2, "wraptable" to 2,
    "column" to 1, "minted" to 1, "thebibliography" to 1, "otherlanguage" to 1,
    "longtable" to 1, "multicols" to 1,
  )

  /**
   * The language to check [document] in, given the app's [appLanguage]. A
   * document language the spellchecker cannot split into words (CJK and
   * friends) gives none; such an app language falls back to en-US.
   */
  fun language(document: String?, appLanguage: String): String? =
    if (document != null) document.takeUnless { it.base() in UNSPACED }
    else if (appLanguage.base() in UNSPACED) "en-US" else appLanguage

  /** Languages whose running text the spellchecker cannot lay out into words. */
  private val UNSPACED = setOf("ja", "zh", "th", "lo", "km", "my")

  /**
   * Lowercase base language of a tag: "zh_TW" and "ZH-Hant" both give "zh".
   */
  private fun String.base() = replace('_', '-').substringBefore('-').lowercase()

  /** The distinct-by-position words worth a dictionary lookup, in reading order. */
  fun words(text: String): List<Word> {
    val toks = TeXTokens(text)
    val tokens = toks.tokens
    val skip = BitSet(text.length)
    // Only a word's start offset is tested against these marks later.
    for (math in MathRegions.all(toks)) skip.set(math.start, math.end)

    // The preamble declares languages and defines macros; prose there is code.
    val document = tokens.indices.firstOrNull { toks.beginName(it) == "document" }
    // Without a \begin{document}, the whole text counts as body.
    if (document != null) skip.set(0, tokens[document].start)

    for (i in tokens.indices) when (tokens[i].kind) {
      TeXTokens.Kind.COMMENT, TeXTokens.Kind.VERBATIM -> skip.set(tokens[i].start, tokens[i].end)
      TeXTokens.Kind.COMMAND -> {
        val name = toks.commandName(i).orEmpty()
        // A \title after \begin{document} gets no special handling.
        if (name == "title" && document != null && i < document) {
          // A preamble title is prose even though the rest of the preamble is skipped.
          toks.group(i + 1)?.let { skip.clear(it.contentStart, it.contentEnd) }
        }
        if (name in PROSE_OPTIONS) continue
        var count = CODE_ARGUMENTS[name] ?: 0
        // \begin's own one argument is the environment name, so \begin{tabular*}{w}{lr} skips
        // three required groups.
        if (name == "begin") toks.beginName(i)?.let { count += ENVIRONMENT_ARGUMENTS[it] ?: 0 }
        // Whole arguments are metadata regardless of shape: optionals to skip
        // with them, required ones counted so optionals after \begin{tabular}{lr}
        // stay optionals.
        val call = toks.call(i, 2, count)
        val args = (call.optionals + call.required).toMutableList()
        // Beyond the modeled arguments, leading bracketed groups are presumed
        // option runs (under-spell rather than over-spell); braces are ambiguous.
        var j = call.end
        // At most two unmodeled bracketed groups are taken, and the first non-bracket stops the
        // run.
        while (args.size < call.optionals.size + call.required.size + 2) {
          val opt = toks.optional(j) ?: break; args.add(opt); j = opt.close + 1
        }
        for (arg in args) skip.set(arg.start, arg.end)
      }
      else -> {}
    }

    // A word that runs into a command is fused with it and not graded: a
    // command right before it, or a non-letter command (such as an accent)
    // right after it.
    val words = mutableListOf<Word>()
    for (i in tokens.indices) {
      val tok = tokens[i]
      if (tok.kind != TeXTokens.Kind.TEXT) continue
      // Glued means no gap at all between the command and the text.
      val gluedBefore = i > 0 && tokens[i - 1].kind == TeXTokens.Kind.COMMAND &&
        tokens[i - 1].end == tok.start
      val gluedAfter = i + 1 < tokens.size && tokens[i + 1].kind == TeXTokens.Kind.COMMAND &&
        tokens[i + 1].start == tok.end &&
        toks.commandName(i + 1).let { !it.isNullOrEmpty() && !TeXTokens.isLetter(it[0]) }
      // Only the first word (glued before) or the last word (glued after) of the token is dropped;
      // inner words still count.
      letterRuns(toks.string(tok), tok.start).filterTo(words) { word ->
        !skip[word.start] &&
          !(gluedBefore && word.start == tok.start) && // still fused: two words the check cannot take apart
          !(gluedAfter && word.end == tok.end) &&
          worthChecking(word.of(text))
      }
    }
    return words
  }

  /** Runs of letters, digits and inner apostrophes in [text], offset by [base]. */
  private fun letterRuns(text: String, base: Int): List<Word> {
    val out = mutableListOf<Word>()
    var start = -1
    var offset = 0
    val scalars = text.codePoints().toArray()
    for ((n, cp) in scalars.withIndex()) {
      // An apostrophe joins a word only between a started run and a following letter: "don't" is
      // one word, while "dogs'" ends before the apostrophe.
      val apostrophe = (cp == '\''.code || cp == 0x2019) && start >= 0 &&
        n + 1 < scalars.size && scalars[n + 1].isLetter()
      if (cp.isLetter() || Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER.toInt() || apostrophe) {
        // Offsets count UTF-16 chars, not code points, so words index the original string
        // directly.
        if (start < 0) start = offset
      } else {
        if (start >= 0) out.add(Word(base + start, base + offset))
        start = -1
      }
      offset += Character.charCount(cp)
    }
    // Flushes a run that reaches the end of the token.
    if (start >= 0) out.add(Word(base + start, base + offset))
    return out
  }

  /** A word needs more than one letter besides marks, no digits, and is not all caps. */
  private fun worthChecking(word: String): Boolean {
    // Marks are not counted, so "e" plus a combining accent is one letter and is skipped.
    val letters = word.codePoints().filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }.count()
    if (letters <= 1) return false
    // "NASA" is skipped, but scripts without case equal their own lowercase and are kept.
    return !word.codePoints().anyMatch { it.isNumeric() } &&
      (word != word.uppercase() || word == word.lowercase())
  }

  private fun Int.isNumeric(): Boolean {
    val type = Character.getType(this)
    return type == Character.DECIMAL_DIGIT_NUMBER.toInt() || type == Character.LETTER_NUMBER.toInt() ||
      type == Character.OTHER_NUMBER.toInt()
  }

  private fun Int.isLetter(): Boolean {
    val type = Character.getType(this)
    val mark = type == Character.NON_SPACING_MARK.toInt() || type == Character.COMBINING_SPACING_MARK.toInt()
    // Logograms are left to the CJK rule and never join letter runs, and numerals are excluded
    // here because digits are admitted separately.
    return (Character.isAlphabetic(this) || mark) && !WordCount.isLogogram(this) && !isNumeric()
  }
}
