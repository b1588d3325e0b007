package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.Checkout
import com.bradania.latex.core.CheckoutProduct
import com.bradania.latex.core.Entitlement
import com.bradania.latex.core.FamilyAnswer
import com.bradania.latex.core.FamilyProofs
import com.bradania.latex.core.IssuedCode
import com.bradania.latex.core.Plan
import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.BradaniaSession
import com.bradania.latex.core.SessionStore
import com.bradania.latex.core.SignInRequired

/**
* Where the Account sheet stands: who is signed in, what they own, and the calls that change
* either.
*/
class AccountModel(
    private val api: BradaniaApi,
    private val store: SessionStore,
    /** Called when the plan may have changed. */
    private val onPlanChanged: () -> Unit,
) {
    var session: BradaniaSession? by mutableStateOf(store.load())
        private set

    var entitlement: Entitlement? by mutableStateOf(null)
        private set

    /** True after the server ended the session, until the notice is dismissed. */
    var signedOutByServer: Boolean by mutableStateOf(false)
        private set

    /** Called with every entitlement taken, and with null when the session is dropped. */
    var onEntitlement: (Entitlement?) -> Unit = {}

    val plan: Plan get() = entitlement?.plan() ?: Plan.FREE
    val proOwned: Boolean get() = entitlement?.pro?.owned == true

    suspend fun requestCode(email: String, locale: String) = api.requestCode(
        email.trim(),
        locale,
    )

    suspend fun signIn(email: String, code: String) {
        val s = api.signIn(email.trim(), code.trim())
        store.save(s)
        session = s
        // Drops any entitlement held from before, so plan reads FREE until the refresh lands.
        entitlement = null
        signedOutByServer = false
        onPlanChanged()
        // Sign-in has already succeeded and been saved; a failed first refresh leaves the plan at
        // FREE rather than failing the sign-in.
        runCatching { refresh() }
    }

    /**
     * Drops the session even when the network call fails — signing out must always leave the
     * device signed out.
     */
    suspend fun signOut() {
        // Captured before forget() nulls the session, so the server call still has it.
        val s = session ?: return
        forget()
        runCatching { api.signOut(s) }
    }

    suspend fun deleteAccount() {
        val s = session ?: return
        // Not run through authed, so an ended-session error here leaves the session and raises no
        // notice; it is forgotten only after the server call succeeds.
        api.deleteAccount(s)
        forget()
    }

    suspend fun refresh(): Entitlement = authed { api.entitlement(it) }.also(::take)

    suspend fun startTrial(platform: String): Entitlement = authed { api.claimTrial(it, platform) }.also(::take)

    suspend fun claimPlay(kind: String, productId: String, purchaseToken: String, proofs: FamilyProofs = FamilyProofs.NONE): Entitlement =
        authed { api.claimPlay(it, kind, productId, purchaseToken, proofs) }.also(::take)

    suspend fun checkout(product: CheckoutProduct): Checkout = authed { api.checkout(it, product) }

    suspend fun familyCheck(proofs: FamilyProofs): FamilyAnswer = authed { api.familyCheck(it, proofs) }

    suspend fun familyCode(): IssuedCode = authed { api.familyCode(it) }

    suspend fun upgradeCheckout(proofs: FamilyProofs): Checkout = authed { api.upgradeCheckout(it, proofs) }

    /**
     * A Google subscription is owned by Play, so Manage subscriptions goes to Play's own page;
     * anything else asks the server for its manage link.
     */
    suspend fun manageUrl(): String = if (entitlement?.plus?.source == "google") {
         "https://play.google.com/store/account/subscriptions?sku=com.bradania.latex.plus&package=com.bradania.latex"
     } else {
         authed { api.manage(it) }
    }

    /** The server ended the session — clear it and flag the notice for the sheet. */
    fun sessionEnded() {
        // Already signed out, so no second notice or repeated callbacks.
        if (session == null) return
        forget()
        signedOutByServer = true
    }

    fun dismissSignedOutNotice() {
        signedOutByServer = false
    }

    private fun take(e: Entitlement) {
        val before = plan
        entitlement = e
        // Only a real plan change triggers onPlanChanged; onEntitlement hears every entitlement.
        if (plan != before) onPlanChanged()
        onEntitlement(e)
    }

    /**
     * Runs [block] with the current session, clearing the session when the server says it ended.
     */
    private suspend fun <T> authed(block: suspend (BradaniaSession) -> T): T {
        // Fails before any network call when nobody is signed in.
        val s = session ?: throw SignInRequired()
        return try {
            block(s)
        } catch (e: BradaniaApiError) {
            // Clears only if no sign-in or sign-out happened during the call, so a late error from
            // an old session never signs out a newer one.
            if (e.sessionEnded && session == s) sessionEnded()
            throw e
        }
    }

    private fun forget() {
        store.save(null)
        session = null
        entitlement = null
        onPlanChanged()
        onEntitlement(null)
    }
}
