package com.bradania.latex.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * SyncTeX mapping between editor source lines and PDF locations.
 *
 * Forward (source → PDF) finds the box of the first recorded line on or after a
 * source line. Inverse (PDF point → source) picks the closest record, preferring
 * the smallest box among equally close ones. Clicks near a text line are mapped
 * to the nearest word on that line.
 */
class SyncTeX private constructor(
    val inputs: Map<Int, String>,
    val pages: Map<Int, List<Record>>,
) {
    data class Hit(val file: String, val line: Int)
    data class Location(val page: Int, val rect: PdfRect)

    data class Record(
        val kind: Char,
        val tag: Int,
        val line: Int,
        val x: Double,
        val y: Double,
        val w: Double,
        val h: Double,
        val d: Double,
    ) {
        val isBox: Boolean get() = kind == '(' || kind == 'h' || kind == '[' || kind == 'v'
        /**
         * y is the baseline and grows downward, so the top is y - h and the height is h + d. For
         * y=100, h=8, d=2 this gives top 92 and height 10. Negative sizes clamp to 0.
         */
        val rect: PdfRect get() = PdfRect(x, y - h, max(w, 0.0), max(h + d, 0.0))
    }

    /**
     * When several tags share a path, the first in the map's iteration order wins.
     */
    private fun tagOf(file: String): Int? = inputs.entries.firstOrNull { it.value == file }?.key

    /** Source (file, line) → the frame of the first content box on or after that line,
     *  preferring boxes at most 40pt tall. */
    fun forward(file: String, line: Int): Location? {
        val tag = tagOf(file) ?: return null
        // A retry with no height limit only happens when no box of 40pt or less matches.
        return forward(tag, line, maxSpan = 40.0) ?: forward(tag, line, maxSpan = Double.POSITIVE_INFINITY)
    }

    private fun forward(tag: Int, line: Int, maxSpan: Double): Location? {
        var best: Triple<Int, Int, PdfRect>? = null // (recordedLine, page, rect)
        for (page in pages.keys.sorted()) {
            for (r in pages.getValue(page)) {
                if (r.tag != tag || r.line < line) continue
                if (r.kind != '(' && r.kind != 'h') continue
                if (r.rect.height > maxSpan || r.rect.width <= 0.0) continue
                // The strict comparison keeps the earliest match for a tied line, which is the
                // lowest page and then file order.
                if (best == null || r.line < best!!.first) best = Triple(r.line, page, r.rect)
            }
        }
        return best?.let { Location(it.second, it.third) }
    }

    /** PDF page point → source (file, line) of the closest record. */
    fun inverse(page: Int, x: Double, y: Double): Hit? {
        val records = pages[page] ?: return null
        var bestDistance = Double.POSITIVE_INFINITY
        var bestArea = Double.POSITIVE_INFINITY
        var hit: Record? = null
        for (r in records) {
            if (inputs[r.tag] == null) continue
            // Vertical boxes span many lines, so they are excluded from inverse lookup.
            if (r.kind == '[' || r.kind == 'v') continue // skip vertical boxes
            val distance = if (r.isBox) {
                val rect = r.rect
                val dx = outside(x, rect.minX, rect.maxX)
                val dy = outside(y, rect.minY, rect.maxY)
                sqrt(dx * dx + dy * dy)
            } else { // point records (glue, kerns, math, current position)
                // The 0.5pt penalty means a box exactly as close as a point record wins, and a box
                // containing the click (distance 0) always beats one.
                sqrt((r.x - x) * (r.x - x) + (r.y - y) * (r.y - y)) + 0.5
            }
            // Among equally close records, prefer the smallest box; point records rank last.
            val area = if (r.isBox) r.rect.width * r.rect.height else Double.POSITIVE_INFINITY
            if (hit == null || distance < bestDistance || (distance == bestDistance && area < bestArea)) {
                bestDistance = distance
                bestArea = area
                hit = r
            }
        }
        if (hit == null) return null
        return Hit(inputs[hit.tag] ?: return null, hit.line)
    }

    /**
     * PDF page point → source (file, line) of the word under it. A text line whose
     * vertical extent contains the point is used first; otherwise a line within 8pt
     * above or below it, and failing that the closest record on the page.
     */
    fun wordLine(page: Int, x: Double, y: Double): Hit? {
        data class Candidate<T>(val primary: Double, val secondary: Double, val value: T)
        var horizontalInside: Candidate<Record>? = null
        var vertical: Candidate<Record>? = null
        var verticalOnly: Candidate<Record>? = null
        for (r in lineBoxes(page)) {
            val rect = r.rect
            val horizontalDistance = outside(x, rect.minX, rect.maxX)
            when {
                y < rect.minY -> {
                    val dy = rect.minY - y
                    if (dy <= 8.0 && (verticalOnly == null ||
                            wordLineLess(dy, horizontalDistance, verticalOnly!!.primary, verticalOnly!!.secondary))
                    ) verticalOnly = Candidate(dy, horizontalDistance, r)
                }
                // The click is below this line. Lines above the click rank ahead of lines below
                // it, as chosen at the fallback.
                y > rect.maxY -> {
                    val dy = y - rect.maxY
                    if (dy <= 8.0 && (vertical == null ||
                            wordLineLess(dy, horizontalDistance, vertical!!.primary, vertical!!.secondary))
                    ) vertical = Candidate(dy, horizontalDistance, r)
                }
                else -> {
                    // Among lines containing the click vertically, the horizontally closest wins
                    // and the smaller area breaks ties.
                    val area = rect.width * rect.height
                    if (horizontalInside == null ||
                        wordLineLess(horizontalDistance, area, horizontalInside!!.primary, horizontalInside!!.secondary)
                    ) horizontalInside = Candidate(horizontalDistance, area, r)
                }
            }
        }
        val line = horizontalInside ?: vertical ?: verticalOnly
        if (line != null) return word(line.value, page, x)
        // No text line nearby: fall back to the closest record.
        return inverse(page, x, y)
    }

    private fun outside(v: Double, min: Double, max: Double): Double =
        if (v < min) min - v else if (v > max) v - max else 0.0

    private fun lineBoxes(page: Int): List<Record> = (pages[page] ?: emptyList()).filter {
        // Only '(' boxes with positive width and a total height of more than 0 and at most 40pt
        // count as text lines.
        it.kind == '(' && inputs[it.tag] != null && it.w > 0.0 && it.h + it.d > 0.0 && it.h + it.d <= 40.0
    }

    private fun word(line: Record, page: Int, x: Double): Hit? {
        val all = pages[page] ?: emptyList()
        // The same baseline within 0.5pt and a start inside the line's span, with 0.5pt of slack
        // either side.
        val onLine = all.filter { inputs[it.tag] != null && abs(it.y - line.y) < 0.5 && it.x >= line.x - 0.5 && it.x <= line.x + line.w + 0.5 }
        val spaces = onLine.filter { it.kind == 'g' || it.kind == 'k' }
        val words = onLine.filter { it.kind == 'x' || it.kind == '$' }

        // Prefer the nearest space at or right of the click, else the last space left of it.
        var anchor = spaces.filter { it.x >= x }.minByOrNull { it.x } ?: spaces.filter { it.x < x }.maxByOrNull { it.x }
        // A space at the right end of the line itself belongs to the line's last word,
        // so use the nearest word at or before it.
        if (anchor != null && anchor!!.x >= line.x + line.w - 0.5 && anchor!!.tag == line.tag && anchor!!.line == line.line) {
            anchor = words.filter { it.x <= anchor!!.x }.maxByOrNull { it.x } ?: anchor
        }
        val lineTarget = inputs[line.tag]?.let { Hit(it, line.line) }
        val target = anchor
            ?: words.filter { it.x <= x }.maxByOrNull { it.x }
            ?: words.minByOrNull { it.x }
            // Nothing on the line to anchor to: use the line itself.
            ?: return lineTarget
        return Hit(inputs[target.tag] ?: return lineTarget, target.line)
    }

    private fun wordLineLess(a1: Double, a2: Double, b1: Double, b2: Double) =
        a1 < b1 || (a1 == b1 && a2 < b2)

    companion object {
        fun fromGzip(data: ByteArray): SyncTeX? = Gzip.decompress(data)?.let { parse(it.decodeToString()) }

        fun parse(text: String): SyncTeX? {
            val inputs = mutableMapOf<Int, String>()
            val pages = mutableMapOf<Int, MutableList<Record>>()
            // Equals the Unit formula below with u = 1: 72 / 72.27 / 65536 ≈ 1.52e-5 points per
            // scaled point.
            var scale = 1.5201782378580325e-5 // sp → PDF points for Unit:1
            var page = 0
            var inContent = false

            for (line in text.split('\n')) {
                if (line.isEmpty()) continue
                // Inputs are declared in the preamble and, for files TeX opens later (\input,
                // \include), between the page records too.
                if (line.startsWith("Input:")) {
                    val rest = line.substring(6)
                    val colon = rest.indexOf(':')
                    if (colon > 0) {
                        val tag = rest.substring(0, colon).toIntOrNull()
                        val path = projectRelative(rest.substring(colon + 1))
                        if (tag != null && path != null) inputs[tag] = path
                    }
                    continue
                }
                if (!inContent) {
                    when {
                        // This replaces scale outright, so a Magnification line read before Unit
                        // is lost; only one read after it takes effect.
                        line.startsWith("Unit:") -> line.substring(5).toDoubleOrNull()?.let { u -> scale = u * 72.0 / 72.27 / 65536.0 }
                        // 1000 leaves scale unchanged and 2000 doubles it; values of zero or below
                        // are ignored, and repeated lines multiply together.
                        line.startsWith("Magnification:") -> line.substring(14).toDoubleOrNull()?.let { m ->
                            if (m > 0.0) scale *= m / 1000.0
                        }
                        line == "Content:" -> inContent = true
                    }
                    continue
                }
                when (val head = line[0]) {
                    '{' -> page = line.substring(1).toIntOrNull() ?: page
                    '(', 'h', 'v', 'k', 'g', 'x', '$', '[' -> {
                        // Records before the first '{' page marker have page 0 and are discarded.
                        if (page > 0) record(line, head, scale)?.let { pages.getOrPut(page) { mutableListOf() }.add(it) }
                    }
                    'P' -> if (line.startsWith("Postamble")) inContent = false
                }
            }
            // Input with no records on any page yields null, even if it had inputs.
            if (pages.isEmpty()) return null
            return SyncTeX(inputs, pages)
        }

        /** Input path → path relative to the project; null for other absolute paths or paths leaving the project. */
        private fun projectRelative(path: String): String? {
            val cleaned = when {
                path.startsWith("/project/") -> path.removePrefix("/project/")
                path.startsWith("/") -> return null // absolute path outside the project
                else -> path
            }
            // Empty and "." segments are dropped, and any ".." rejects the path. For example,
            // "/project/./a//b.tex" becomes "a/b.tex".
            val parts = cleaned.split('/').filter { it.isNotEmpty() && it != "." }
            return if (parts.isEmpty() || parts.contains("..")) null else parts.joinToString("/")
        }

        private fun record(line: String, kind: Char, scale: Double): Record? {
            // Expected shape is tag,line:x,y[:w[,h,d]]. Extra tag fields are ignored, but x,y must
            // be exactly two numbers.
            val groups = line.substring(1).split(':')
            if (groups.size < 2) return null
            val tl = groups[0].split(',').filter { it.isNotEmpty() }
            val xy = groups[1].split(',').filter { it.isNotEmpty() }
            if (tl.size < 2 || xy.size != 2) return null
            val tag = tl[0].toIntOrNull() ?: return null
            val lineNo = tl[1].toIntOrNull() ?: return null
            val x = xy[0].toDoubleOrNull() ?: return null
            val y = xy[1].toDoubleOrNull() ?: return null
            var w = 0.0
            var h = 0.0
            var d = 0.0
            if (groups.size >= 3) {
                // Unparseable entries are dropped before indexing, so later numbers shift forward.
                // h and d are read only when three values remain.
                val extra = groups[2].split(',').mapNotNull { it.toDoubleOrNull() }
                if (extra.isNotEmpty()) w = extra[0]
                if (extra.size >= 3) { h = extra[1]; d = extra[2] }
            }
            return Record(kind, tag, lineNo, x * scale, y * scale, w * scale, h * scale, d * scale)
        }

        private val structural = listOf(
            "\\end{",
            "\\par",
            "\\newpage",
            "\\clearpage",
            "\\cleardoublepage",
            "\\bigskip",
            "\\medskip",
        )

        /**
         * A reported target can be a structural edge of editor text, such as
         * `\end{document}` after a final paragraph. For other instructions such
         * as `\section`, keep the reported line; for blank lines, comments,
         * environment ends and structural spacing, move up to the nearest
         * preceding line that is not structural.
         */
        fun editorLine(reported: Int, source: String): Int {
            val lines = source.split('\n')
            // Clamps to 1..line count. With 10 lines, 0 becomes 1 and 50 becomes 10.
            var line = min(max(reported, 1), max(lines.size, 1))
            while (line > 1 && line <= lines.size && editorLineStructural(lines[line - 1])) line--
            return line
        }

        private fun editorLineStructural(raw: String): Boolean {
            val trimmed = raw.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("%")) return true
            return structural.any { trimmed.startsWith(it) && (!it.last().isLetter() || trimmed.getOrNull(it.length)?.isLetter() != true) }
        }
    }
}
