package com.bradania.latex.core

/**
 * CLDR plural categories for whole-number counts.
 */
object Plurals {

    enum class Category {
        ZERO, ONE, TWO, FEW, MANY, OTHER;

        /** The category's name in lower case. */
        val key: String get() = name.lowercase()
    }

    fun category(language: AppLanguage, count: Long): Category {
        // Long.MIN_VALUE has no positive counterpart, so negating it leaves it negative.
        val n = if (count < 0) -count else count
        val n10 = n % 10
        val n100 = n % 100
        // Exact nonzero millions, which some languages give the "many" form.
        val millionCompact = n != 0L && n % 1_000_000 == 0L
        return when (language) {
            // 0 and 1 are singular.
            AppLanguage.BN, AppLanguage.GU, AppLanguage.HI, AppLanguage.KN, AppLanguage.PA ->
                if (n <= 1) Category.ONE else Category.OTHER

            // Only exactly 1 is singular.
            AppLanguage.DA, AppLanguage.DE, AppLanguage.EL, AppLanguage.EN, AppLanguage.FI,
            AppLanguage.HU, AppLanguage.ML, AppLanguage.MR, AppLanguage.NB, AppLanguage.NL,
            AppLanguage.OR, AppLanguage.SV, AppLanguage.TA, AppLanguage.TE, AppLanguage.TR,
            AppLanguage.UR,
            -> if (n == 1L) Category.ONE else Category.OTHER

            // 0 and 1 are singular, exact millions take "many".
            AppLanguage.FR, AppLanguage.PT_BR -> when {
                // This is checked before millions, so 0 and 1 are always ONE here.
                n <= 1 -> Category.ONE
                millionCompact -> Category.MANY
                else -> Category.OTHER
            }

            // Only exactly 1 is singular, exact millions take "many".
            AppLanguage.CA, AppLanguage.ES, AppLanguage.IT, AppLanguage.PT_PT -> when {
                n == 1L -> Category.ONE
                millionCompact -> Category.MANY
                else -> Category.OTHER
            }

            AppLanguage.CS, AppLanguage.SK -> when (n) {
                1L -> Category.ONE
                in 2L..4L -> Category.FEW
                else -> Category.OTHER
            }
            AppLanguage.RU,
            AppLanguage.UK,
            -> when {
                // 21 gives ONE, 22 gives FEW, and 111 and 112 both give MANY.
                n10 == 1L && n100 != 11L -> Category.ONE // 1, 21, 31, ... but not 11
                n10 in 2L..4L && n100 !in 12L..14L -> Category.FEW // 2-4, 22-24, ...
                else -> Category.MANY // 0, 5-20, ...
            }
            AppLanguage.PL -> when {
                // Unlike Russian, 21 and 31 are MANY here, not ONE.
                n == 1L -> Category.ONE // only exactly 1
                n10 in 2L..4L && n100 !in 12L..14L -> Category.FEW // 2-4, 22-24, ...
                else -> Category.MANY // 0, 5-21, ...
            }
            AppLanguage.HR -> when {
                n10 == 1L && n100 != 11L -> Category.ONE // 1, 21, 31, 41
                n10 in 2L..4L && n100 !in 12L..14L -> Category.FEW // 2-4, 22-24
                else -> Category.OTHER // 0, 5-20
            }
            // Slovenian keeps its dual, decided by the last two digits.
            AppLanguage.SL -> when (n100) {
                // Only the last two digits count: 101 gives ONE, 102 gives TWO, 203 gives FEW.
                1L -> Category.ONE
                2L -> Category.TWO
                3L, 4L -> Category.FEW
                else -> Category.OTHER
            }

            AppLanguage.HE -> when (n) {
                1L -> Category.ONE
                2L -> Category.TWO
                else -> Category.OTHER // 0 and 3 up
            }

            AppLanguage.RO -> when {
                n == 1L -> Category.ONE
                // 0, 2 and 101 to 119 are FEW; 120 and 200 are OTHER.
                n == 0L || n100 in 1L..19L -> Category.FEW
                else -> Category.OTHER // 20-99, 120, 121, ...
            }
            AppLanguage.AR -> when {
                n == 0L -> Category.ZERO // exact zero only; 100 and 1000 are OTHER
                n == 1L -> Category.ONE
                n == 2L -> Category.TWO
                // 103 gives FEW, 111 gives MANY, and 100 and 102 give OTHER.
                n100 in 3L..10L -> Category.FEW
                n100 in 11L..99L -> Category.MANY
                else -> Category.OTHER
            }

            // No plural number in these languages: one form for every count.
            AppLanguage.ID, AppLanguage.JA, AppLanguage.KO, AppLanguage.MS,
            AppLanguage.TH, AppLanguage.VI, AppLanguage.ZH_HANS, AppLanguage.ZH_HANT,
            -> Category.OTHER
        }
    }

    /** The categories a language assigns to the counts 0 to 1000, plus [Category.OTHER]. */
    fun categories(language: AppLanguage): Set<Category> =
        (0L..1000L).mapTo(sortedSetOf()) { category(language, it) } +
            Category.OTHER
}
