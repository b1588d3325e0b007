/*
 * Classifies the installed version and optional build against published update info as no update,
 * recommended or required, and tells when that info is due for another check. decide tests the
 * minimum thresholds before the latest ones, and isStale spaces checks six hours apart.
 */
package com.bradania.latex.core

object AppUpdatePolicy {
    const val CHECK_INTERVAL_MILLIS: Long = 6 * 60 * 60 * 1000

    enum class Kind { NONE, RECOMMENDED, REQUIRED }
    
    data class Decision(
        val kind: Kind,
        val version: String? = null,
        val build: Int? = null,
        val url: String? = null
    ) {
        val noticeKey: String
            get() = "${version ?: ""}+${build ?: ""}"
        
        companion object {
            val NONE = Decision(kind = Kind.NONE)
        }
    }
    
    fun decide(version: String, build: Int?, info: AppUpdateInfo): Decision {
        if (!AppUpdateInfo.isVersion(version)) return Decision.NONE
        
        // Offers the higher of latest and minimum, e.g. latest 2.0 with minimum 2.1 targets 2.1.
        val targetVersion = listOfNotNull(info.latestVersion, info.minimumVersion)
            .maxWithOrNull(Comparator { a, b -> AppUpdateInfo.compareVersions(a, b) })
        // The build target stays null when the installed build is unknown.
        val targetBuild = build?.let { listOfNotNull(info.latestBuild, info.minimumBuild).maxOrNull() }
        
        // Checked first, so an install below both thresholds is REQUIRED.
        if (below(version, info.minimumVersion) || belowBuild(build, info.minimumBuild)) {
            return Decision(Kind.REQUIRED, targetVersion, targetBuild, info.url)
        }
        if (below(version, info.latestVersion) || belowBuild(build, info.latestBuild)) {
            return Decision(Kind.RECOMMENDED, targetVersion, targetBuild, info.url)
        }
        return Decision.NONE
    }
    
    // A clock that went backwards also counts as stale.
    fun isStale(lastCheckedAtMillis: Long?, nowMillis: Long): Boolean =
        lastCheckedAtMillis == null ||
            nowMillis - lastCheckedAtMillis >= CHECK_INTERVAL_MILLIS ||
            nowMillis < lastCheckedAtMillis
    
    private fun below(version: String, other: String?): Boolean =
        other != null && AppUpdateInfo.compareVersions(version, other) < 0
    
    /**
     * Unknown builds on either side never count as older.
     */
    private fun belowBuild(build: Int?, other: Int?): Boolean =
        build != null && other != null && build < other
}
