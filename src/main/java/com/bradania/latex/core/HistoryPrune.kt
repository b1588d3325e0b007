package com.bradania.latex.core

/**
 * Which versions of what survive a cleanup. The size limit is applied across
 * all folders at once, since blobs with the same hash are shared.
 */
object HistoryPrune {
    /**
     * Given every folder's versions, the versions each folder keeps,
     * preserving its order.
     */
    fun kept(
        logs: Map<String, List<HistoryStore.Version>>,
        limits: HistoryStore.Limits,
        now: Long,
    ): Map<String, List<HistoryStore.Version>> {
        // Days become seconds, so now and at must be in seconds; 30 days moves the cutoff back
        // 2,592,000.
        val cutoff = now - limits.days * 86_400L
        // Ties on time break by folder, then position, so the drop order is fixed.
        val flat = logs.flatMap { (project, versions) ->
            versions.withIndex()
                .filter { it.value.at >= cutoff }
                .map { Triple(project, it.index, it.value) }
        }.sortedWith(
            compareBy(
                { it.third.at },
                { it.first },
                { it.second },
            )
        )
        // A blob's size counts once toward the total, however many versions share its hash.
        val holders = HashMap<String, Int>()
        val sizes = HashMap<String, Long>()
        for ((_, _, v) in flat) {
            holders.merge(v.sha256, 1, Int::plus)
            sizes[v.sha256] = v.stored
        }
        var total = sizes.values.sum()
        var first = 0
        // Drop the oldest versions until the blobs still referenced fit the limit.
        while (total > limits.bytes && first < flat.size) {
            val sha = flat[first].third.sha256
            holders[sha] = holders.getValue(sha) - 1
            // Bytes are freed only when the last version naming that blob is dropped.
            if (holders.getValue(sha) == 0) total -= sizes.getValue(sha)
            first += 1
        }
        // Sorting by the saved index restores each folder's original order.
        return flat.drop(first)
            .groupBy({ it.first }, { it.second to it.third })
            .mapValues { (_, vs) -> vs.sortedBy { it.first }.map { it.second } }
    }
}
