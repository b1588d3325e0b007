package com.bradania.latex.core

// Line-granularity diff. LineTable interns each distinct line to a small Int,
// so the comparison underneath runs over number lists instead of strings.
//
// The core is Myers' O(ND) difference algorithm: walk the edit graph one
// edit-distance level at a time and stop at the first level that reaches the
// far corner. Cost is O(N·D) in the size N of the two inputs and the length D
// of their shortest edit script, which is cheap when they are similar. D can
// be as large as N, so the search is capped by a budget; when the budget runs
// out, no common lines are found and the whole differing region is reported
// as one change. The engine compares lines, not characters, so it does not
// depend on the script of the text.

object LineDiff {
    // A changed block, by index into the diffed lists: replace
    // [oldStart, oldEnd) with [newStart, newEnd). Pure insert = an empty old
    // range, pure delete = an empty new range; unchanged lines lie between
    // blocks.
    internal data class Change(val oldStart: Int, val oldEnd: Int, val newStart: Int, val newEnd: Int)

    // Maximum edit distance searched; beyond it the differing region is
    // reported as a single change.
    internal const val DEFAULT_BUDGET = 1000

    // Myers: one forward pass that, per edit distance, keeps the furthest
    // points reached (the k-line per level) and records those k-lines; then
    // walk back from the far corner along the recorded lines to recover the
    // diagonal segments (the snakes — runs of unchanged lines) the path
    // consisted of. What remains outside the snakes is the change script.
    // Prefix/suffix are trimmed first so that a single edit inside an
    // otherwise identical file costs O(edit), not O(file).
    internal fun changes(a: List<Int>, b: List<Int>, budget: Int): List<Change> {
        var pre = 0
        while (pre < a.size && pre < b.size && a[pre] == b[pre]) pre++
        var suf = 0
        // The suffix is bounded by what the prefix left, so the two never claim the same line. For
        // [1,2,3] against [1,4,3], pre = 1 and suf = 1, leaving [2] against [4].
        while (suf < a.size - pre && suf < b.size - pre &&
            a[a.size - 1 - suf] == b[b.size - 1 - suf]
        ) suf++

        val result = mutableListOf<Change>()
        var i = pre
        var j = pre
        // Cells come back relative to the trimmed sublists, so pre shifts them back. The end pair
        // acts as a sentinel, so a change after the last common line is still emitted.
        val snakes = common(a.subList(pre, a.size - suf), b.subList(pre, b.size - suf), budget)
            .map { it.first + pre to it.second + pre } + (a.size - suf to b.size - suf)
        for ((si, sj) in snakes) {
            // A gap on either side since the previous common line is a change. For [2] against [4]
            // only the sentinel (2, 2) remains, giving Change(1, 2, 1, 2).
            if (si > i || sj > j) result += Change(i, si, j, sj)
            i = si + 1
            j = sj + 1
        }
        return result
    }

    // The common lines along the shortest edit path, as 0-based
    // (index in a, index in b) pairs via furthest-reaching paths. The frontier of
    // each level lives in one flat IntArray that is overwritten level by level,
    // so it needs no clearing. Empty when either list is empty or the edit
    // distance exceeds [budget].
    private fun common(a: List<Int>, b: List<Int>, budget: Int): List<Pair<Int, Int>> {
        val n = a.size
        val m = b.size
        if (n == 0 || m == 0) return emptyList()
        // Edit distance never exceeds n + m, so the budget only matters below that.
        val max = minOf(n + m, budget)
        val offset = max + 1
        // frontier x per diagonal k = x - y; k in [-max, max], index offset + k.
        val v = IntArray(2 * max + 3)
        // One snapshot per reached edit distance, to walk the path back.
        val trace = ArrayList<IntArray>()
        for (d in 0..max) {
            for (k in -d..d step 2) {
                // Take the neighbour diagonal that reached further; the edge diagonals have only
                // one neighbour. walkBack must apply the same rule.
                val startX = if (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) {
                    v[offset + k + 1]                       // move down (insertion)
                } else {
                    v[offset + k - 1] + 1                   // move right (deletion)
                }
                var x = startX
                var y = startX - k
                while (x < n && y < m && a[x] == b[y]) { x++; y++ }   // grow the snake
                v[offset + k] = x
                // The current level's snapshot is not yet appended, so trace holds distances 0 to
                // d - 1, which is all walkBack reads.
                if (x >= n && y >= m) return walkBack(trace, d, n, m)
            }
            // Save only the diagonals we touched at this distance.
            trace += IntArray(d + 1) { v[offset - d + 2 * it] }
        }
        return emptyList()
    }

    // Walk the recorded frontiers back from the far corner to the origin,
    // collecting every snake's diagonal cells (i, j). These cells are the
    // common lines.
    private fun walkBack(trace: List<IntArray>, d: Int, n: Int, m: Int): List<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>()
        var x = n
        var y = m
        for (dd in d downTo 1) {
            // trace[dd - 1] holds the frontier at distance dd - 1; read through it.
            val v = trace[dd - 1]
            val k = x - y
            // That snapshot stores the diagonals -(dd - 1), -(dd - 1) + 2, …,
            // so diagonal kk sits at index (kk + dd - 1) / 2.
            fun frontier(kk: Int): Int = v[(kk + dd - 1) / 2]
            // This repeats the forward pass's choice on the same snapshot, so it picks the
            // diagonal the move came from.
            val prevK = if (k == -dd || (k != dd && frontier(k - 1) < frontier(k + 1))) {
                k + 1                                       // the move was a down (insertion)
            } else {
                k - 1                                       // the move was a right (deletion)
            }
            val prevX = frontier(prevK)
            val prevY = prevX - prevK
            // The snake began one step past the previous point in exactly one coordinate, so this
            // diagonal walk stops exactly at the snake's start.
            while (x > prevX && y > prevY) {                // the snake between frontiers
                x--
                y--
                out += x to y                               // a common line: diagonal cell
            }
            x = prevX
            y = prevY
        }
        // After the last step back the point lies on diagonal 0, so this runs down to the origin.
        while (x > 0 && y > 0) {                            // the leading d = 0 snake
            x--
            y--
            out += x to y
        }
        // Pairs were collected from the far corner backwards, and changes needs them ascending.
        return out.asReversed()
    }

    // A display line with its original 1-based line numbers (null where the
    // line does not exist on that side).
    data class Line(val kind: Kind, val text: String, val old: Int?, val new: Int?) {
        enum class Kind { SAME, REMOVED, ADDED }
    }

    // A hunk: a run of lines with at most `context` unchanged ones around each change.
    data class Hunk(val lines: List<Line>)

    // Lines of a text, split at '\n' without the terminators; an empty text
    // has no lines.
    fun split(text: String): List<String> =
        if (text.isEmpty()) emptyList() else text.split('\n')

    // The diff as a walk over the changes that emits SAME/REMOVED/ADDED lines
    // with their original numbers. The result runs in reading order.
    fun lines(old: String, new: String, budget: Int = DEFAULT_BUDGET): List<Line> {
        /**
         * A trailing newline yields a final empty line, because split keeps the empty piece after
         * it.
         */
        val oldLines = split(old)
        val newLines = split(new)
        val table = LineTable()
        /**
         * One table serves both sides, so equal lines get equal ids across them.
         */
        val changes = changes(table.add(oldLines), table.add(newLines), budget)
        /**
         * Each line appears at most once, so n + m is an upper bound.
         */
        val result = ArrayList<Line>(oldLines.size + newLines.size)
        var i = 0                                           // read position in old
        var j = 0                                           // read position in new
        /**
         * Unchanged stretches have equal length on both sides, so i and j advance in step.
         */
        fun same(untilOld: Int) {                           // the unchanged stretch up to here
            while (i < untilOld) {
                result += Line(Line.Kind.SAME, oldLines[i], i + 1, j + 1)
                i++
                j++
            }
        }
        for (change in changes) {
            same(change.oldStart)
            for (k in change.oldStart until change.oldEnd) { // the lines only in old …
                result += Line(Line.Kind.REMOVED, oldLines[k], k + 1, null)
            }
            for (k in change.newStart until change.newEnd) { // … and only in new
                result += Line(Line.Kind.ADDED, newLines[k], null, k + 1)
            }
            i = change.oldEnd
            j = change.newEnd
        }
        /**
         * Emits the common lines after the last change.
         */
        same(oldLines.size)
        return result
    }

    // The diff cut into hunks that show at most `context` unchanged lines
    // around each change. Empty when the texts are identical; changes whose
    // context windows overlap or touch share one hunk.
    fun hunks(old: String, new: String, context: Int = 3, budget: Int = DEFAULT_BUDGET): List<Hunk> {
        val all = lines(old, new, budget)
        val result = mutableListOf<Hunk>()
        var start: Int? = null                              // start of the open hunk
        var end = 0                                         // exclusive
        all.forEachIndexed { index, line ->
            if (line.kind != Line.Kind.SAME) {
                val from = maxOf(0, index - context)
                val s = start
                // end is exclusive, so from == end means the windows touch and the change joins
                // the open hunk. With context 3, a change at index 2 gives [0, 6). One at 9 starts
                // at 6 and joins; one at 10 starts at 7 and opens a new hunk.
                if (s != null && from > end) {              // too far from the open hunk: close it
                    result += Hunk(all.subList(s, end))
                    start = from
                } else if (s == null) {
                    start = from
                }
                // Each changed line extends the window, so a run of changed lines pushes end past
                // all of them.
                end = minOf(all.size, index + context + 1)
            }
        }
        // Closes the last hunk; start stays null when no line changed.
        start?.let { result += Hunk(all.subList(it, end)) }
        return result
    }
}
