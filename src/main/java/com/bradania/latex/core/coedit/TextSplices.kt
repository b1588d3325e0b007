package com.bradania.latex.core.coedit

import com.bradania.latex.core.LineDiff
import com.bradania.latex.core.LineTable
import kotlin.ranges.IntRange

/**
 * Превращение изменений в тексте в [TextSplice]. Сначала построчный diff,
 * затем внутри изменённых строк — сжатие до минимального куска.
 */
object TextSplices {

    /** Единица сравнения: кодовые точки или `Char` UTF-16. */
    enum class Unit { SCALARS, UTF16 }

    internal fun units(s: String, unit: Unit): IntArray = when (unit) {
        Unit.SCALARS -> s.codePoints().toArray()
        Unit.UTF16 -> IntArray(s.length) { s[it].code }
    }

    internal fun string(u: IntArray, unit: Unit): String = when (unit) {
        Unit.SCALARS -> String(u, 0, u.size)
        Unit.UTF16 -> String(CharArray(u.size) { u[it].toChar() })
    }

    /**
     * Offsets in the result count units of the given kind and point into the old text, one splice
     * per changed line block, in the order LineDiff reports them.
     */
    fun diff(old: String, new: String, unit: Unit = Unit.SCALARS): List<TextSplice> {
        val a = units(old, unit)
        val b = units(new, unit)
        val la = lines(a)
        val lb = lines(b)
        val table = LineTable()
        val idsOld = table.add(old)
        val idsNew = table.add(new)
        val changes = LineDiff.changes(idsOld, idsNew, 2000)
        val out = ArrayList<TextSplice>()
        for (ch in changes) {
            // Line numbers become unit offsets, and splice then trims the shared prefix and suffix
            // inside the block.
            splice(a, at(la, ch.oldStart, a.size), at(la, ch.oldEnd, a.size),
                b, at(lb, ch.newStart, b.size), at(lb, ch.newEnd, b.size), unit)?.let(out::add)
        }
        return out
    }

    /**
     * Splices are applied last to first, so each start is read as an offset in the original text.
     */
    fun apply(splices: List<TextSplice>, text: String, unit: Unit = Unit.SCALARS): String {
        val u = units(text, unit).toMutableList()
        // Сзади наперёд: ранние смещения остаются неизменными.
        for (s in splices.asReversed()) {
            u.subList(s.start, s.start + s.delete).clear()
            u.addAll(s.start, units(s.insert, unit).toList())
        }
        return string(u.toIntArray(), unit)
    }

    /**
     * Куда уехала позиция [offset] после [splices]; смещения считаются в [unit].
     */
    fun moved(offset: Int, splices: List<TextSplice>, unit: Unit = Unit.UTF16): Int {
        var off = offset
        for (s in splices) {
            val ins = units(s.insert, unit).size
            // Кусок целиком левее позиции — сдвигаем её; вставка ровно в позиции
            // её не сдвигает. Задетая куском позиция встаёт в конец вставки.
            val before = s.start + s.delete <= offset && !(s.delete == 0 && s.start == offset)
            if (before) off += ins - s.delete
            else if (s.start < offset) return s.start + ins + (off - offset)
        }
        return off
    }

    /**
     * Each range includes its '\n'. A final line without '\n' is added only if it is not empty,
     * and empty input gives no lines.
     */
    internal fun lines(u: IntArray): List<IntRange> {
        val out = ArrayList<IntRange>()
        var from = 0
        for (i in u.indices) if (u[i] == '\n'.code) { out.add(from..i); from = i + 1 }
        if (from < u.size) out.add(from until u.size)
        return out
    }

    /**
     * A line index past the last line maps to the end of the text.
     */
    private fun at(lines: List<IntRange>, line: Int, total: Int): Int =
        if (line < lines.size) lines[line].first else total

    /** Общий префикс и суффикс в кусок не входят. */
    internal fun splice(
        a: IntArray, aStart: Int, aEnd: Int,
        b: IntArray, bStart: Int, bEnd: Int,
        unit: Unit,
    ): TextSplice? {
        // Example: "abcd" against "abXd" gives p = 2 and s = 1, so the result is (2, 1, "X").
        val lenA = aEnd - aStart
        val lenB = bEnd - bStart
        var p = 0
        while (p < lenA && p < lenB && a[aStart + p] == b[bStart + p]) p++
        var s = 0
        // The bound lenA - p keeps the suffix from overlapping the prefix.
        while (s < lenA - p && s < lenB - p && a[aEnd - 1 - s] == b[bEnd - 1 - s]) s++
        // В UTF16 суррогатную пару не режем: префикс, кончающийся старшей
        // половиной, и суффикс, начинающийся младшей, укорачиваем на единицу.
        if (unit == Unit.UTF16) {
            if (p > 0 && a[aStart + p - 1] in 0xD800..0xDBFF) p--
            if (s > 0 && a[aEnd - s] in 0xDC00..0xDFFF) s--
        }
        val aS = aStart + p
        val aE = aEnd - s
        val bS = bStart + p
        val bE = bEnd - s
        // The two ranges are equal, so there is nothing to emit.
        if (aS == aE && bS == bE) return null
        return TextSplice(aS, aE - aS, string(b.copyOfRange(bS, bE), unit))
    }
}
