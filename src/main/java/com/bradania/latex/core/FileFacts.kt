package com.bradania.latex.core

/**
 * Facts harvested from one source file in a single forward pass over its masked text: labels, command and environment
 * definitions, citation keys, and the outline marks (headings, floats, frames, equations and includes), sorted by
 * offset.
 */
class FileFacts(val path: String, text: String) {

  val labels: ArrayList<Label> = ArrayList()
  val commands: ArrayList<CommandDef> = ArrayList()
  val environments: ArrayList<String> = ArrayList()
  val marks: ArrayList<Mark> = ArrayList()
  /**
   * Citation keys are read from the raw text, while everything below works on the masked copy.
   */
  val citations: List<String> = Citations.keys(text)

  init {
    val m = TeXSource.masked(text)
    val lines = LineIndex(m)
    val floats = floats(m)
    val equations = MathRegions.all(text).filter { it.environment != null && it.display }

    // Things hang off the most recent structural item above them.
    var heading: Pair<OutlineItem.Kind, String>? = null

    for ((start, nameEnd) in TeXSource.commands(m)) {
      val name = m.substring(start + 1, nameEnd)
      val kind = HEADINGS[name]

      if (kind != null) {
        val whole = TeXSource.arguments(m, nameEnd, 1)
        val title = whole.mandatory.firstOrNull() ?: continue
        // If the title has no plain reading, `continue` runs before the assignment, so the
        // previous heading stays current for later labels.
        heading = kind to (TeXSource.plain(title.of(m)) ?: continue)
        marks += Item(OutlineItem(kind, heading.second, labelAfter(m, whole.end), path, lines.line(start), start))
        continue
      }

      if (name == "label") {
        val key = TeXSource.braced(m, nameEnd)?.second ?: continue
        // Floats are listed in order of their opening, so the last one that contains the label is
        // the innermost, such as a figure inside a frame.
        val float = floats.lastOrNull { start in it.range }

        // A label inside an equation environment describes the equation, not the float around it — and the row it
        // labels is what the explorer lists. See [equationRow].
        val eq = equations.firstOrNull { start in it.bodyStart..it.bodyEnd }
        val row = eq?.let { equationRow(m, it, start) }

        labels +=
          when {
            eq != null -> Label(key, path, lines.line(start), OutlineItem.Kind.EQUATION, row)
            float != null -> Label(key, path, lines.line(start), float.kind, float.caption)
            else -> Label(key, path, lines.line(start), heading?.first, heading?.second)
          }

        // An equation outside any figure or table gets an outline entry of its own.
        if (eq != null && (float == null || float.kind == OutlineItem.Kind.FRAME))
          // Here `eq` is non-null, so `row` is set and `orEmpty` only satisfies the type.
          marks += Item(OutlineItem(OutlineItem.Kind.EQUATION, row.orEmpty(), key, path, lines.line(start), start))
        continue
      }

      when (name) {
        in INCLUDES ->
          includeTarget(m, name, nameEnd)?.let { marks += Include(it, start) }

        in DEFINITIONS ->
          definition(m, name, nameEnd)?.let(commands::add)

        in ENVIRONMENT_DEFINITIONS -> {
          // The environment's name is the first braced argument after any optional ones.
          val env = TeXSource.braced(m, TeXSource.arguments(m, nameEnd, 0).end)?.second ?: continue
          if (env.isNotEmpty() && env.all { it.isLetterOrDigit() || it == '*' }) environments += env
        }
      }
    }

    // Floats are added after the headings and includes, and the stable sort keeps that order for
    // marks at the same offset.
    for (f in floats) marks += Item(OutlineItem(f.kind, f.caption.orEmpty(), f.label, path, lines.line(f.range.first), f.range.first))
    marks.sortBy(Mark::offset)
  }

  /**
   * A float or frame found in the source: its kind, its whole range, and its caption and label if it has them.
   */
  private class Float(val kind: OutlineItem.Kind, val range: IntRange, val caption: String?, val label: String?)

  private fun floats(m: String): List<Float> {
    val out = mutableListOf<Float>()
    val marks = TeXSource.environmentMarks(m)

    // `\caption` can also name a heading in the list of figures; only its first argument matters.
    val captions = TeXSource.commands(m, setOf("caption")).toList()
    val frameTitles = TeXSource.commands(m, setOf("frametitle")).toList()
    val labels = TeXSource.commands(m, setOf("label")).toList()

    // The first readable `\label` between [from] and the end of the environment.
    fun firstLabel(end: TeXSource.EnvironmentMark, from: Int): String? =
      labels.filter { it.first in from until end.start }.firstNotNullOfOrNull { TeXSource.braced(m, it.second)?.second }

    var i = 0

    while (i < marks.size) {
      val open = marks[i]
      val kind = if (open.begin) ENVIRONMENT_ITEMS[open.name] else null

      // The close is the first later end mark with the same name.
      val close = kind?.let { k -> ((i + 1) until marks.size).firstOrNull { marks[it].let { c -> !c.begin && c.name == open.name } } }
      if (kind == null || close == null) { i++; continue }

      val end = marks[close]

      // A frame advances by one mark, so figures and tables inside it are still visited as floats
      // of their own.
      if (kind == OutlineItem.Kind.FRAME) {
        val title = frameTitle(m, open.end, end.start, frameTitles)?.ifEmpty { null }
        out += Float(kind, open.start..end.end, title, firstLabel(end, open.end))
        i++
        continue
      }

      val insideAll = marks.subList(i + 1, close)
      val inside = captions.filter { it.first in open.end until end.start }
      val main = mainCaption(insideAll, inside)
      val caption = main?.let { TeXSource.arguments(m, it.second, 1).mandatory.firstOrNull()?.let { a -> TeXSource.plain(a.of(m)) } }

      out += Float(
        kind,
        open.start..end.end,
        caption?.ifEmpty { null },
        // The float's label is the first one after its main caption.
        firstLabel(end, main?.second ?: open.end),
      )
      // Skipping past the close means environments nested inside a figure or table are never
      // listed separately.
      i = close + 1
    }

    return out
  }

  /**
   * The float's own caption: the last one outside every subfloat, else the first one.
   */
  private fun mainCaption(inside: List<TeXSource.EnvironmentMark>, captions: List<Pair<Int, Int>>): Pair<Int, Int>? {
    // Each subfloat spans from its begin to the first later end with the same name.
    val subs = inside.filter { it.begin && it.name in SUBFLOATS }.mapNotNull { open ->
      inside.firstOrNull { !it.begin && it.name == open.name && it.start > open.start }?.let { open.start..it.end }
    }
    // If every caption sits inside a subfloat, the first caption is used.
    return captions.lastOrNull { c -> subs.none { c.first in it.first..it.last } }
      ?: captions.firstOrNull()
  }

  /**
   * The file an include command names, joined to its directory argument when it takes one.
   */
  private fun includeTarget(m: String, command: String, from: Int): String? {
    val count = INCLUDES.getValue(command)
    val args = TeXSource.arguments(m, from, count, false)

    val parts = args.mandatory.map { it.of(m).trim() }
    // Fewer mandatory arguments than the command takes, or an empty file name, yields no target.
    if (parts.size != count || parts.last().isEmpty()) return null

    // The `sub` forms take their directory relative to this file's own directory.
    val dir = when {
      parts.size < 2 -> ""
      // For example, path "ch/a.tex" with `\subimport{figs}{x}` gives "ch/figs", then "ch/figs/x";
      // a file at the root gives just "figs".
      command.startsWith("sub") -> path.substringBeforeLast('/', "").let { if (it.isEmpty()) parts[0] else "$it/${parts[0]}" }
      else -> parts[0]
    }
    return join(dir, parts.last())
  }

  /**
   * A `\label` directly after a heading's arguments.
   */
  private fun labelAfter(m: String, from: Int): String? {
    val at = TeXSource.skipSpaces(m, from)
    if (!m.startsWith("\\label", at)) return null
    return TeXSource.braced(m, at + "\\label".length)?.second
  }

  /**
   * `\begin{frame}[opts]{Title}` takes the title as a mandatory argument; `\frametitle{...}` is used only when the
   * frame has none.
   */
  private fun frameTitle(m: String, from: Int, to: Int, titles: List<Pair<Int, Int>>): String? {
    val own = TeXSource.arguments(m, from, 1, false).mandatory.firstOrNull()?.of(m)
    // The frame's own title wins; `\frametitle` counts only between the begin and end marks.
    return (own ?: titles.firstOrNull { it.first in from until to }?.let { TeXSource.braced(m, it.second)?.second })
      ?.let(TeXSource::plain)
  }

  /**
   * The row an equation label actually labels, for the explorer to show instead of the enclosing float's caption.
   *
   * Read as the source leader up to the `\label` plus the remainder of that line, within the equation body, and
   * shortened to 60 characters.
   */
  private fun equationRow(m: String, eq: MathRegions.Region, labelAt: Int): String {
    val rowStart = TeXSource.lineStart(m, labelAt)
    val bodyStart = labelAt + "\\label".length
    val keyEnd = TeXSource.braced(m, bodyStart)?.first ?: bodyStart

    // For example, "a &= b \label{k} \\" gives lead "a &= b " and trail " \\", which the cleanup
    // below reduces to "a = b".
    val lead = m.substring(maxOf(rowStart, eq.bodyStart), labelAt)
    val trail = m.substring(keyEnd, minOf(TeXSource.lineEnd(m, labelAt), eq.bodyEnd))

    // A label on a line of its own names the first non-blank line of the body before it.
    val row = (lead + trail).ifBlank {
      // This is the first non-blank line of the body, not the nearest line above the label.
      m.substring(eq.bodyStart, labelAt).lines().firstOrNull { it.isNotBlank() }.orEmpty()
    }

    return row
      .replace("\\\\", " ").replace("&", " ").trim()
      .split(Regex("\\s+")).joinToString(" ")
      .take(60)
  }

  /**
   * The command a definition introduces, with its parameter count and, where it can be re-spelled, its definition.
   */
  private fun definition(m: String, command: String, from: Int): CommandDef? {
    var at = TeXSource.skipSpaces(m, from)

    val starred = at < m.length && m[at] == '*'
    if (starred) at = TeXSource.skipSpaces(m, at + 1)

    // This accepts both `\newcommand{\foo}` and `\newcommand\foo`, with an optional star first.
    val braced = at < m.length && m[at] == '{'
    at = TeXSource.skipSpaces(m, if (braced) at + 1 else at)

    if (at >= m.length || m[at] != '\\') return null

    val nameEnd = TeXSource.commandEnd(m, at)
    val name = m.substring(at + 1, nameEnd)
    if (name.isEmpty()) return null

    // Only names made of letters count as defined commands.
    if (!name.all(TeXTokens::isLetter)) return null

    var rest = nameEnd
    if (braced) {
      rest = TeXSource.skipSpaces(m, rest)
      if (rest >= m.length || m[rest] != '}') return null
      rest++
    }

    // `\def` parameters are the `#n` tokens before its body.
    if (command == "def") {
      val brace = m.indexOf('{', rest)
      if (brace < 0) return null

      val parameters = m.substring(rest, brace)
      // For example, `\def\foo#1#2{...}` has arity 2.
      val arity = Regex("#[1-9]").findAll(parameters).count()

      val groupEnd = TeXSource.groupEnd(m, brace)
      val body = if (groupEnd > 0) m.substring(brace, groupEnd) else null
      // Parameter text that has no `#n` tokens but isn't blank leaves the definition unspelled.
      val definition = body?.takeIf { parameters.isBlank() || arity > 0 }?.let { "\\def\\$name$parameters$it" }

      return CommandDef(name, arity, path, definition)
    }

    if (command == "DeclareMathOperator") {
      // A body that cannot be recovered whole still names a command; only the body becomes unspellable.
      val body = TeXSource.braced(m, rest) ?: return CommandDef(name, 0, path, null)
      val operator = if (starred) "\\operatorname*{${body.second}}" else "\\operatorname{${body.second}}"
      return CommandDef(name, 0, path, "\\newcommand{\\$name}{$operator}")
    }

    val whole = TeXSource.arguments(m, rest, 1, false)
    val optional = whole.optional.firstOrNull()
    // `[2]` gives arity 2; a missing or non-numeric first optional gives 0.
    val arity = optional?.of(m)?.trim()?.toIntOrNull() ?: 0

    val body = whole.mandatory.firstOrNull()?.of(m)

    // Re-spelled with every optional argument, so the default survives intact.
    val definition = body?.let {
      // `providecommand` and `DeclareRobustCommand` are re-spelled as `newcommand`.
      val short = when (command) {
        "renewcommand" -> "renewcommand"
        else -> "newcommand"
      }
      val def = whole.optional.joinToString("") { o -> "[" + o.of(m) + "]" }
      "\\$short{\\$name}$def{$it}"
    }
    // The flag is true when a second optional argument, the default for the first parameter, is
    // present.
    return CommandDef(name, arity, path, definition, whole.optional.size > 1)
  }

  sealed interface Mark { val offset: Int }

  /**
   * A navigation target worth jumping to, in the order it appears.
   */
  class Item(val item: OutlineItem) : Mark {
    override val offset: Int
      get() = item.offset
  }

  /**
   * An include command's target file, at the offset of the command.
   */
  class Include(val target: String, override val offset: Int) : Mark

  companion object {
    /**
     * Heading kinds by the command that starts them.
     */
    private val HEADINGS = OutlineItem.Kind.entries.filter(OutlineItem.Kind::heading).associateBy { it.command!! }

    /**
     * `import` and `inputfrom` take two arguments (directory, then file) and the `sub` forms are relative to the
     * including file's own directory.
     */
    private val INCLUDES = mapOf("input" to 1, "include" to 1, "subfile" to 1) +
      listOf("import", "subimport", "inputfrom", "subinputfrom", "includefrom", "subincludefrom").associateWith { 2 }

    private val DEFINITIONS = setOf(
      "newcommand", "renewcommand", "providecommand", "DeclareMathOperator",
      "def",
      "DeclareRobustCommand",
    )

    private val ENVIRONMENT_DEFINITIONS = setOf(
      "newenvironment", "renewenvironment",
      "newtheorem",
      "NewDocumentEnvironment",
    )

    val FLOATS = listOf("figure", "figure*", "wrapfigure", "sidewaysfigure")
      .associateWith { OutlineItem.Kind.FIGURE } +
      listOf("table", "table*", "wraptable", "sidewaystable")
        .associateWith { OutlineItem.Kind.TABLE }

    private val ENVIRONMENT_ITEMS = FLOATS + ("frame" to OutlineItem.Kind.FRAME)

    private val SUBFLOATS = setOf("subfigure", "subtable", "subcaptionblock")

    private fun join(dir: String, file: String): String {
      val joined = if (dir.isEmpty()) file else "${dir.trimEnd('/')}/$file"
      // Only one leading "./" is removed, so "./intro" becomes "intro".
      return joined.removePrefix("./")
    }
  }
}
