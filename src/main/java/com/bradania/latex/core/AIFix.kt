package com.bradania.latex.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Допомога з помилкою збирання: складає запит до моделі, розбирає її відповідь
 *  і перетворює її на правки, які можна застосувати й відкотити. */
object AIFix {

  // ---- Запит --------------------------------------------------------------

  /** Рядків контексту до і після рядка помилки. */
  const val CONTEXT = 15

  /** Скільки символів файла з помилкою йде до моделі, разом із переносами рядків. */
  const val SOURCE_BUDGET = 8000

  /** Найбільше рядків журналу про помилку. */
  const val LOG_LINES = 40

  /** Найдовший рядок журналу до моделі. */
  const val LOG_LINE_LENGTH = 500

  /** Найбільше рядків преамбули. */
  const val PREAMBLE_LINES = 60

  /** Найдовший рядок преамбули до моделі. */
  const val PREAMBLE_LINE_LENGTH = 500

  /** Найдовше пояснення. */
  const val EXPLANATION_LENGTH = 2000

  /** Найбільше рядків у заміні; довшу правку відкидають, пояснення лишається. */
  const val REPLACEMENT_LINES = 60

  /** Пакетів однією пропозицією. */
  const val PACKAGE_LIMIT = 3

  /** Запит до моделі про одну помилку; за ним же перевіряють правку з відповіді. */
  data class Request(
    val issue: CompileIssue,
    /** Шлях файла, рядки якого показують; null, коли їх не показують.
     *  Правку до іншого файла відкидають. */
    val file: String?,
    /** Номер першого рядка в [lines]: вони вже зрізані навколо помилки. */
    val firstLine: Int,
    val lines: List<String>,
    val lineEnding: String,
    /** Кореневий файл; [preamble] — його рядки \documentclass і \usepackage. */
    val main: String?,
    val preamble: List<String>,
    /** Рядки журналу TeX про помилку. */
    val log: List<String>,
    /** Рушій LaTeX або "automatic". */
    val engine: String,
    /** Мова (BCP 47), якою відповідати. */
    val language: String,
  ) {
    /** Номер останнього рядка в [lines]. */
    val lastLine: Int get() = firstLine + lines.size - 1

    /** Інструкції моделі для мови [language]. */
    val system: String get() = AIFix.system(language)

    /** Що модель читає про конкретну помилку. Порожні частини пропускають. */
    val user: String get() {
      val place = issue.file?.let { file -> file + (issue.line?.let { ", line $it" } ?: "") } ?: "not given"
      val parts = mutableListOf("Error: ${issue.message}\nWhere: $place\nLaTeX engine: $engine")
      if (main != null && preamble.isNotEmpty()) {
        parts += "The \\documentclass and \\usepackage lines of $main:\n${preamble.joinToString("\n")}"
      }
      val file = file
      if (file != null && lines.isNotEmpty()) {
        // These numbers are real file line numbers, so the startLine and endLine in the reply can
        // be checked against firstLine and lastLine.
        val numbered = lines.mapIndexed { i, text -> "${firstLine + i}\t$text" }
        parts += "$file, lines $firstLine to $lastLine (each line is its number, a tab, then the text):\n" +
          numbered.joinToString("\n")
      }
      if (log.isNotEmpty()) parts += "TeX's log about this error:\n${log.joinToString("\n")}"
      return parts.joinToString("\n\n")
    }

    /** Запит до моделі з [system] і [user]. */
    val aiRequest get() = AIRequest(system, user)
  }

  /** Інструкції моделі; пояснення вона пише мовою [language]. */
  fun system(language: String): String = """
You help a person fix one error from compiling their LaTeX document. You are given the error, where it happened, the LaTeX engine, the document's \documentclass and \usepackage lines, the numbered lines around the error and the part of TeX's log about it.

Reply with one JSON object and nothing else, in this form:
{"explanation": "...", "patch": {"file": "...", "startLine": 1, "endLine": 1, "replacement": "..."}, "packages": []}

explanation: what went wrong and what to change, in one to three short sentences of plain text, in the language whose BCP 47 tag is $language.
patch: replace the lines startLine to endLine (both included, among the numbered lines shown, in that file) with replacement, their new text without line numbers. Change as little as you can. Use null when the fix is not in the lines shown or you are not sure.
packages: the names of packages to load with \usepackage in the preamble when one is missing, else [].
""".trim()

    // ---- Збирання запиту -------------------------------------------------

    /** Складає запит про [issue]: рядки навколо помилки в межах [sourceBudget],
     *  преамбулу [main] і витяг із журналу [log]. Порожній чи відсутній
     *  [compiler] означає "automatic". */
  fun request(
    issue: CompileIssue,
    files: Collection<String>,
    text: (String) -> String?,
    main: String?,
    compiler: String?,
    log: String?,
    language: String,
    /** Скільки символів файла з помилкою можна послати моделі. */
    sourceBudget: Int = SOURCE_BUDGET,
  ): Request {
    // These defaults mean no lines are shown: file is null, lines is empty and lastLine is -1.
    var file: String? = null
    var firstLine = 0
    var lines = emptyList<String>()
    var ending = "\n"

    val path = issue.file
    val content = if (path != null && path in files) text(path) else null
    if (path != null && content != null) {
      // One CRLF anywhere makes the whole file count as CRLF.
      ending = if (content.contains("\r\n")) "\r\n" else "\n"
      // Кінцевий переніс рядка не дає окремого рядка.
      val all = splitLines(content).let { if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it }
      val target = (issue.line ?: 1).coerceAtLeast(1).coerceAtMost(all.size)
      var first = maxOf(1, target - CONTEXT)
      var last = minOf(all.size, target + CONTEXT)
      // Звужує вікно з довшого боку, доки воно не влізе в бюджет.
      while (requestSize(first, last, all) > sourceBudget && (first < target || last > target)) {
        if (target - first >= last - target) first++ else last--
      }
      // When nothing fits, file stays null, which also makes suggestion() reject any patch.
      if (requestSize(first, last, all) <= sourceBudget) {
        file = path
        firstLine = first
        lines = all.subList(first - 1, last).toList()
      }
    }

    val preamble = main?.let { name -> text(name)?.let(::preambleLines) } ?: emptyList()
    val logLines = log?.let { logExcerpt(it, issue) } ?: emptyList()
    // Only an empty string is replaced by "automatic"; a blank one is passed on as it is.
    return Request(issue, file, firstLine, lines, ending, main, preamble, logLines, compiler.orEmpty().ifEmpty { "automatic" }, language)
  }

  /** Символів у рядках від [first] до [last] разом із переносами. */
  private fun requestSize(first: Int, last: Int, all: List<String>) =
    (first - 1 until last).sumOf { all[it].length + 1 }

  /** Рядки \documentclass, \usepackage і \RequirePackage до \begin{document}, обрізані. */
  fun preambleLines(main: String): List<String> = buildList {
    for (line in splitLines(main)) {
      val trimmed = line.trimStart(' ', '\t')
      if (trimmed.startsWith("\\begin{document}")) break
      if (listOf("\\documentclass", "\\usepackage", "\\RequirePackage").any(trimmed::startsWith)) {
        // The line keeps its indentation and is cut to PREAMBLE_LINE_LENGTH.
        add(line.take(PREAMBLE_LINE_LENGTH))
        if (size == PREAMBLE_LINES) break
      }
    }
  }

  /** Рядки журналу про помилку: від її повідомлення до наступної помилки, без
   *  порожніх у кінці. Повідомлення шукають спершу як "файл:рядок: повідомлення",
   *  потім як "! повідомлення", потім будь-де в рядку. */
  fun logExcerpt(log: String, issue: CompileIssue): List<String> {
    val terminal = splitLines(log)
    val file = issue.file
    val line = issue.line
    var start = -1
    if (file != null && line != null) {
      // The file name may appear anywhere in the log line.
      start = terminal.indexOfFirst { it.endsWith(":$line: ${issue.message}") && file in it }
    }
    // This needs an exact match of the whole line.
    if (start < 0) start = terminal.indexOf("! ${issue.message}")
    if (start < 0) start = terminal.indexOfFirst { issue.message in it }
    if (start < 0) return emptyList()

    val out = mutableListOf(terminal[start].take(LOG_LINE_LENGTH))
    for (next in terminal.drop(start + 1)) {
      // LOG_LINES includes the first line.
      if (out.size == LOG_LINES || startsError(next)) break
      out += next.take(LOG_LINE_LENGTH)
    }
    while (out.lastOrNull()?.isBlank() == true) out.removeAt(out.lastIndex)
    return out
  }

  /** Початок повідомлення про помилку у формі "файл:рядок: ". */
  private val ERROR_LINE = Regex("""^\.?/?[^:\n]{1,300}?:\d+: """)

  /**
   * Both error forms that logExcerpt searches for end an excerpt.
   */
  fun startsError(line: String) = line.startsWith("! ") || ERROR_LINE.containsMatchIn(line)

  /**
   * A final line break yields a last empty entry, and "" yields one empty line.
   */
  fun splitLines(text: String): List<String> = text.split("\n").map { it.removeSuffix("\r") }

  // ---- Відповідь ----------------------------------------------------------

  data class Answer(
    val explanation: String,
    val patch: Patch? = null,
    val packages: List<String> = emptyList(),
  ) {
    data class Patch(val file: String, val startLine: Int, val endLine: Int, val replacement: String)
  }

  /** Розбирає відповідь моделі: об'єкт JSON від першої "{" до останньої "}", а без
   *  нього — сам текст як пояснення. null, коли корисного нічого нема. */
  fun answer(raw: String): Answer? {
    val text = raw.trim()
    // Only the span from the first "{" to the last "}" is parsed, so any text around the object is
    // dropped. If no object comes of it, the reply is treated as plain text below.
    val json = text.indexOf('{').let { open -> if (0 <= open && open < text.lastIndexOf('}')) jsonObjectOf(text.substring(open, text.lastIndexOf('}') + 1)) else null }
    if (json != null) {
      val explanation = json.string("explanation")?.trim().orEmpty()
      // The patch is dropped whole if any of its four fields is absent.
      val patch = (json["patch"] as? JsonObject)?.let { spec ->
        Answer.Patch(spec.string("file") ?: return@let null, spec.int("startLine") ?: return@let null, spec.int("endLine") ?: return@let null, spec.string("replacement") ?: return@let null)
      }
      // Entries that are not strings are skipped.
      val packages = (json["packages"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content } ?: emptyList()
      // The explanation is cut to EXPLANATION_LENGTH. The answer is null only when explanation,
      // patch and packages are all empty.
      return Answer(explanation.take(EXPLANATION_LENGTH), patch, packages).takeIf { it.explanation.isNotEmpty() || it.patch != null || it.packages.isNotEmpty() }
    }
    // Текст без JSON стає поясненням, якщо це не зламаний JSON і не блок коду.
    return text.takeIf { it.isNotEmpty() && !it.startsWith("{") && !it.startsWith("```") }?.let { Answer(it.take(EXPLANATION_LENGTH)) }
  }

  // ---- Підказка ------------------------------------------------------------

  /** Що показують людині: пояснення і правки, які вона може прийняти. */
  data class Suggestion(
    val explanation: String,
    val patch: LinePatch?,
    val packages: List<String>,
    /** Файл, у преамбулу якого додають [packages]. */
    val main: String?,
  ) {
    data class LinePatch(
      val file: String,
      val startLine: Int,
      val endLine: Int,
      val original: List<String>,
      val replacement: List<String>,
      val lineEnding: String,
    )

    val edits get() = patch != null || packages.isNotEmpty()
  }

  /** Перевіряє відповідь за запитом: правку лишають, лише коли вона в показаних
   *  рядках того самого файла; пакети — лише правильні назви, яких ще не завантажено. */
  fun suggestion(answer: Answer, request: Request, text: (String) -> String?): Suggestion {
    var patch: Suggestion.LinePatch? = null
    val part = answer.patch
    if (part != null && request.file != null &&
      // "./main.tex" те саме, що main.tex.
      part.file.removePrefix("./") == request.file && part.startLine >= request.firstLine && part.endLine <= request.lastLine && part.startLine <= part.endLine
    ) {
      val at = part.startLine - request.firstLine
      val was = request.lines.subList(at, at + part.endLine - part.startLine + 1).toList()
      val now = replacementLines(part.replacement, part.startLine)
      // Однаковий текст не є виправленням.
      if (now.size <= REPLACEMENT_LINES && now != was) {
        patch = Suggestion.LinePatch(request.file, part.startLine, part.endLine, was, now, request.lineEnding)
      }
    }

    var packages = mutableListOf<String>()
    val main = request.main
    val source = main?.let(text)
    if (source != null) {
      for (name in answer.packages.map { it.trim() }) {
        // Names are trimmed, and duplicates are removed. At most PACKAGE_LIMIT are kept, counting
        // only names not already loaded by main.
        if (isPackageName(name) && name !in packages && packages.size < PACKAGE_LIMIT && !Preamble.loads(source, name)) {
          packages += name
        }
      }
      // Нема куди вписати — пакетів не пропонують.
      if (packages.isNotEmpty() && Preamble.insertionPoint(source) == null) packages = mutableListOf()
    }
    return Suggestion(answer.explanation, patch, packages, request.main)
  }

  /** Рядки заміни без кінцевого переносу; якщо модель пронумерувала їх як у
   *  запиті, номери знімають. */
  fun replacementLines(text: String, start: Int): List<String> {
    // Only one final line break is removed, so "a\n\n" gives ["a", ""]. An empty replacement gives
    // one empty line, not a deletion.
    val body = when {
      text.endsWith("\r\n") -> text.dropLast(2)
      text.endsWith("\n") -> text.dropLast(1)
      else -> text
    }
    val lines = splitLines(body)
    // Numbers are stripped only if every line carries its own consecutive number starting at
    // start. If even one line lacks it, all lines are kept as sent.
    val numbered = lines.withIndex().all { (i, line) -> line.startsWith("${start + i}\t") }
    return if (numbered) lines.mapIndexed { i, line -> line.removePrefix("${start + i}\t") } else lines
  }

  private val PACKAGE_NAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")

  /**
   * A name is at most 64 characters long and starts with a letter or digit.
   */
  fun isPackageName(name: String) = name.length <= 64 && PACKAGE_NAME.matches(name)

  // ---- Застосування і відкотування ----------------------------------------

  /** Заміна [old] на [new] з позиції [offset] у файлі [file]. */
  data class Change(val file: String, val offset: Int, val old: String, val new: String)

  /** Знаходить [change] у [text]: на своєму місці або, коли [Change.old] трапляється
   *  там рівно раз, на новому. З [wholeLines] знахідка мусить займати цілі рядки. */
  fun place(change: Change, text: String, wholeLines: Boolean): Change? {
    // This accepts the change at its recorded offset if the text there is unchanged.
    if (fits(change, text) && (!wholeLines || isWholeLines(change.offset, change.old.length, text))) return change
    // An empty old text matches everywhere, so it cannot be found elsewhere.
    if (change.old.isEmpty()) return null

    val at = mutableListOf<Int>()
    var from = 0
    while (true) {
      val hit = text.indexOf(change.old, from)
      if (hit < 0) break
      if (!wholeLines || isWholeLines(hit, change.old.length, text)) at += hit
      // Stepping by one also counts overlapping hits. "aa" in "aaa" hits at 0 and 1, so the place
      // is ambiguous.
      from = hit + 1
    }
    // No hit or more than one hit gives null.
    return change.copy(offset = at.singleOrNull() ?: return null)
  }

  private fun fits(change: Change, text: String) =
    change.offset >= 0 && change.offset + change.old.length <= text.length &&
      text.startsWith(change.old, change.offset)

  /** Чи починається знахідка на початку рядка і закінчується в його кінці. */
  private fun isWholeLines(at: Int, length: Int, text: String): Boolean {
    val end = at + length
    // A match may end just before "\r", so a line ending in CRLF still counts as whole.
    return (at == 0 || text[at - 1] == '\n') && (end == text.length || text[end] == '\n' || text[end] == '\r')
  }

  /** Усі правки разом у [text]; [Pair.second] їх відмінить. null, коли правки
   *  перекриваються або не збігаються з текстом. */
  fun apply(changes: List<Change>, text: String): Pair<String, List<Change>>? {
    val ordered = changes.sortedBy { it.offset }
    if (overlap(ordered)) return null
    // Every change must match at its own offset; apply() never moves a change.
    if (ordered.any { !fits(it, text) }) return null

    val result = StringBuilder()
    var read = 0
    var gained = 0
    val undo = mutableListOf<Change>()
    for (change in ordered) {
      result.append(text, read, change.offset).append(change.new)
      // The undo offset is shifted by the growth of earlier changes. If "ab" at 10 became "abcd",
      // a change at 20 is undone at 22.
      undo += Change(change.file, change.offset + gained, change.new, change.old)
      gained += change.new.length - change.old.length
      read = change.offset + change.old.length
    }
    result.append(text, read, text.length)
    return result.toString() to undo
  }

  /** Знаходить правки для відкоту в поточному тексті; null, якщо хоч одну не знайдено. */
  fun undoing(applied: List<Change>, text: (String) -> String?): List<Change>? {
    val undo = mutableListOf<Change>()
    for (change in applied) {
      val content = text(change.file) ?: return null
      // This undo is found without the whole-line rule, and it may be found elsewhere in the text
      // if the file has since changed.
      undo += place(change, content, false) ?: return null
    }
    return undo
  }

  /** Правки за підказкою: заміна рядків і \usepackage для пакетів, яких ще нема.
   *  null, коли файл недоступний, місце не знайдено або правки перекриваються. */
  fun changes(suggestion: Suggestion, text: (String) -> String?): List<Change>? {
    val out = mutableListOf<Change>()

    val patch = suggestion.patch
    if (patch != null) {
      val content = text(patch.file) ?: return null
      // The offset comes from the current text of the file. If lines shifted since the request,
      // place() looks for the original lines as a unique whole-line match.
      val change = place(Change(patch.file, lineStart(patch.startLine, content), patch.original.joinToString(patch.lineEnding), patch.replacement.joinToString(patch.lineEnding)), content, wholeLines = true)
      out += change ?: return null
    }
    val main = suggestion.main
    if (suggestion.packages.isNotEmpty() && main != null) {
      val content = text(main) ?: return null
      val missing = suggestion.packages.filter { !Preamble.loads(content, it) }
      if (missing.isNotEmpty()) {
        val at = Preamble.insertionPoint(content) ?: return null
        // This is an insertion at the insertion point. Each package goes on a new line of its own,
        // starting with a line break.
        out += Change(main, at, "", missing.joinToString("") { "\n\\usepackage{$it}" })
      }
    }
    // Overlaps are checked per file, since the patch and the package lines may both go into main.
    if (out.groupBy { it.file }.any { (_, changes) -> overlap(changes) }) return null
    return out
  }

  /**
   * Ranges that only touch, where one ends exactly where the next starts, do not count as
   * overlapping.
   */
  private fun overlap(changes: List<Change>) =
    changes.sortedBy { it.offset }.zipWithNext().any { (a, b) -> a.offset + a.old.length > b.offset }

  /** Позиція початку рядка [line] (нумерація з 1) у [text]; за кінцем тексту — його довжина. */
  fun lineStart(line: Int, text: String): Int {
    var offset = 0
    repeat(line - 1) {
      val end = text.indexOf('\n', offset)
      // A line past the end of the text gives its length. A line of 1 or less gives 0.
      if (end < 0) return text.length
      offset = end + 1
    }
    return offset
  }
}
