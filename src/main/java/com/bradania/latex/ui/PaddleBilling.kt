/*
 * Implements Billing with fixed US dollar prices and no store to load. Buy gets a checkout from
 * the account, opens its URL and starts a polling coroutine in the supplied scope. Waiting is
 * Compose state, and it stays true from the moment a checkout opens until that coroutine ends.
 * Load and sync do nothing, and check refreshes the account once.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.Entitlement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Billing through a Paddle checkout opened in the browser.
 *
 * After opening a checkout we poll the account until what was bought shows
 * in the entitlement, the session ends, or fifteen minutes pass.
 */
internal class PaddleBilling(
    private val account: AccountModel,
    private val openUrl: (String) -> Unit,
    private val scope: CoroutineScope,
    private val family: FamilyModel,
) : Billing {
    override val trialPlatform: String = "desktop"
    override val isPlay: Boolean = false

    override val prices: Map<Offer, String> = mapOf(
        Offer.PRO to "$19.99",
        Offer.PRO_FAMILY to "$9.99",
        Offer.PLUS_YEARLY to "$19.99",
        Offer.PLUS_MONTHLY to "$2.99",
    )
    override val yearlyPerMonth: String = "$1.67"
    override val loadFailed: Boolean = false

    override var waiting by mutableStateOf(false)
        private set

    private var poll: Job? = null

    override suspend fun load() {}

    override suspend fun buy(offer: Offer) {
        val checkout =
            // Offers without a direct product go through the family upgrade checkout.
            offer.checkout?.let { account.checkout(it) }
                ?: account.upgradeCheckout(family.proofs())
        openUrl(checkout.url)
        waiting = true
        // A new purchase cancels any earlier poll, so the newest checkout is the one being
        // watched.
        poll?.cancel()
        poll = scope.launch {
            try {
                // The deadline is 900,000 ms ahead, and with five seconds of delay before each
                // refresh that allows at most about 180 refreshes.
                val deadline = System.currentTimeMillis() + 15 * 60 * 1000L
                while (System.currentTimeMillis() < deadline) {
                    delay(5_000)
                    // A failed refresh becomes null, so polling goes on.
                    val e = runCatching { account.refresh() }.getOrNull()
                    // Because && binds tighter than ||, the loop stops when the entitlement shows
                    // the offer, or whenever the session is gone.
                    if (e != null && arrived(offer, e) || account.session == null) break
                }
            } finally {
                // Runs on break, timeout or cancellation alike.
                waiting = false
            }
        }
    }

    override suspend fun sync(all: Boolean) {}

    override suspend fun check() {
        runCatching { account.refresh() }
    }

    /**
     * Plus offers need an active plus entitlement, and any other offer needs pro owned.
     */
    private fun arrived(offer: Offer, e: Entitlement): Boolean =
        if (offer.isPlus) e.plus?.active == true else e.pro?.owned == true
}
