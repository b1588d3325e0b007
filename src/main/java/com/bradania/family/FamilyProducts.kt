package com.bradania.family

import java.time.Duration
import java.time.Instant

/** The family's products: the list every app ships with, the published one, and what an app lists. */
object FamilyProducts {

    /** How often the published list is asked for. */
    val CHECK_EVERY: Duration = Duration.ofDays(1)

    private const val DOWNLOAD = "https://latexapp.example/download/"

    private val SHIPPED: List<FamilyProduct> = FamilyEdition.entries.map { edition ->
        FamilyProduct(
            id = edition.id,
            androidPackage = edition.androidPackage,
            androidPage = DOWNLOAD + "android/" + edition.id,
            desktopPages = mapOf(
                FamilyDownloadSystem.LINUX to DOWNLOAD + "linux/" + edition.id,
                FamilyDownloadSystem.MAC to DOWNLOAD + "mac/" + edition.id,
                FamilyDownloadSystem.WINDOWS to DOWNLOAD + "windows/" + edition.id,
                FamilyDownloadSystem.ANDROID to DOWNLOAD + "android/" + edition.id,
            ),
            platforms = listOf(FamilyPlatform.ANDROID, FamilyPlatform.DESKTOP),
        )
    }

    /** The shipped products, each with the listing app's [rules] for it by product id. */
    fun bundled(rules: Map<String, List<FamilyNoticeRule>>): List<FamilyProduct> =
        SHIPPED.map { it.copy(rules = rules[it.id].orEmpty()) }

    /**
     * The published list, when there is one, over the bundled products: the published list says
     * which products there are; a product also bundled keeps the bundled rules and texts.
     */
    fun merged(bundled: List<FamilyProduct>, remote: FamilyProductList?): List<FamilyProduct> {
        if (remote == null) return bundled
        val byId = bundled.associateBy { it.id }
        return remote.products.map { p ->
            val own = byId[p.id] ?: return@map p
            p.copy(rules = own.rules, bundled = own)
        }
    }

    /** What [app] lists on [platform]: every product for that platform except [app] itself. */
    fun listed(products: List<FamilyProduct>, app: String, platform: FamilyPlatform): List<FamilyProduct> =
        products.filter { it.id != app && platform in it.platforms }

    /** Whether the published list is due to be asked for again. */
    fun isDue(checkedAt: Instant?, now: Instant): Boolean =
        checkedAt == null || !now.isBefore(checkedAt.plus(CHECK_EVERY)) || checkedAt.isAfter(now)
}
