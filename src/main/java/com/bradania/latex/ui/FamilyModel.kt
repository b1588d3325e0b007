package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.family.FamilyEdition
import com.bradania.latex.core.Entitlement
import com.bradania.latex.core.FamilyAnswer
import com.bradania.latex.core.FamilyCode
import com.bradania.latex.core.FamilyContract
import com.bradania.latex.core.FamilyFolder
import com.bradania.latex.core.FamilyProofs
import com.bradania.latex.core.IssuedCode
import com.bradania.latex.core.ProjectSnapshot
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.core.Texts
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * The Bradania Family offer for this edition: the server's answer for the
 * signed-in account, an entered invitation code kept for a day, and gift
 * codes issued to accounts that bought this edition.
 *
 * The owner proof is a license read from the other Bradania apps' descriptors
 * in the [FamilyFolder], sent to the server together with any stored code.
 */
class FamilyModel(
    private val account: AccountModel,
    private val prefs: Prefs,
    private val folder: FamilyFolder?,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Each answer is paired with the user id it was given for, and ofThisAccount hides it from any
    // other account.
    private var answered by mutableStateOf<Pair<String, FamilyAnswer>?>(null)
    private var unavailable by mutableStateOf(false)
    // The sibling owner license that passed on device trust, sent along with
    // later proofs.
    @Volatile
    private var passedProof: String? = null

    // Bumped on every check, so a check that was overtaken by sign-out or by
    // another account can never write its answer onto whoever is signed in now.
    @Volatile
    private var generation = 0

    /** A Play purchase claim was refused and the explanation not yet dismissed. */
    var playRefused by mutableStateOf(false)
        private set

    // A code issued for the account that asked, exactly like the answer above.
    private var issuedFor by mutableStateOf<Pair<String, IssuedCode>?>(null)

    /** The server's answer for the signed-in account, if any has been given. */
    val answer: FamilyAnswer? get() = ofThisAccount(answered)

    /** The server's answer carries one of the reasons the paywall stays silent about. */
    val silenced get() = answer?.reason in FamilyContract.SILENT_REASONS

    /**
     * The paywall may offer this edition at the Family price, unless checkout
     * is unavailable or the edition is already owned.
     */
    val eligible get() = answer?.eligible == true && !unavailable && !account.proOwned

    /**
     * The server answered but not eligible, and not for a silent reason: a code
     * is another way to reach the offer.
     */
    val offersCode get() = answer?.eligible == false &&
        !silenced && !unavailable && !account.proOwned

    /** Whether this account bought this edition, and so has codes to give away. */
    val canIssueCode get() = account.entitlement?.boughtPro == true

    /** A gift code issued by [issueCode], while it has not expired. */
    val issued get() = ofThisAccount(issuedFor)?.takeIf { code ->
        code.expiresAt?.isAfter(Instant.ofEpochMilli(clock())) ?: true
    }

    /** The cached value, but only while it was given for the account asking. */
    private fun <T> ofThisAccount(pair: Pair<String, T>?): T? =
        pair?.takeIf { it.first == account.session?.userId }?.second

    /** The entered code while its day lasts; an expired one is forgotten. */
    fun storedCode(): String? {
        val code = prefs.string(KEY_CODE) ?: return null
        // A missing or unreadable expiry counts as 0, so the code is treated as expired and
        // forgotten.
        val until = prefs.string(KEY_CODE_UNTIL)?.toLongOrNull() ?: 0L
        // Expired from the exact millisecond on: a code kept at t is gone at t + 86,400,000.
        if (clock() >= until) {
            forgetCode()
            return null
        }
        return code
    }

    private fun keepCode(code: String) {
        prefs.putString(KEY_CODE, code)
        // Kept for one day.
        prefs.putString(KEY_CODE_UNTIL, (clock() + 86_400_000L).toString())
    }

    private fun forgetCode() {
        prefs.putString(KEY_CODE, null)
        prefs.putString(KEY_CODE_UNTIL, null)
    }

    /** The proofs to re-ask the server with: the stored code and a passing device license. */
    fun proofs() = FamilyProofs(storedCode(), passedProof)

    /**
     * Ask the server — with the code we may have stored, and for this device
     * against every other Bradania app it reads an owner license from.
     */
    suspend fun check() {
        val session = account.session ?: return
        // An owned edition is never checked, and its previous answer stays as it is.
        if (account.proOwned) return

        generation += 1
        val asked = generation
        // Each check clears an earlier "checkout unavailable", so the offer can come back.
        unavailable = false

        val code = storedCode()
        val licenses = folder?.let { f ->
            runCatching { f.otherOwnerLicenses(FamilyEdition.LATEX.id) }.getOrNull()
        } ?: emptyList()
        // Ask with each readable license in turn, or once without one, and stop
        // at the first eligible or silent answer.
        var answer: FamilyAnswer? = null
        var proven: String? = null
        // Ask once without a license when none can be read, so a stored code is still checked on
        // its own; with neither, the server judges the account alone.
        for (license in licenses.ifEmpty { listOf(null) }) {
            try {
                answer = account.familyCheck(FamilyProofs(code, license))
                if (answer.eligible) {
                    // Only a device-trusted license is worth remembering.
                    proven = license.takeIf { _ -> answer.proof == "device" }
                    break
                }
                // The remaining proofs cannot change the verdict.
                if (answer.reason in FamilyContract.SILENT_REASONS) break
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown rather than taken for an offline server, so a cancelled
                // check never clears the current answer.
                throw cancelled
            } catch (_: Exception) {
                answer = null // offline or busy: remember only that we do not know
                // One failed request ends the loop: the remaining licenses are not tried, and the
                // answer is cleared below.
                break
            }
        }
        // A newer check or another account took over while we were asking.
        if (asked != generation || account.session?.userId != session.userId) return

        // A code the server refused is let go, not re-sent again.
        if (code != null && answer != null && !answer.eligible && isAboutTheCode(answer.reason)) {
            // Only "code_" reasons blame the code; the purchase-used reasons keep it stored.
            forgetCode()
        }
        passedProof = proven

        // A failed check leaves no answer, so eligible and offersCode both turn false until a
        // later check succeeds.
        answered = answer?.let { session.userId to it }
        if (answer?.reason != "already_owned") return

        // The server says this edition is already owned: refresh the
        // entitlement, best effort.
        runCatching { account.refresh() }
    }

    /**
     * Enter an invitation code, normalized by [FamilyCode]. A code that is not
     * accepted is forgotten again.
     */
    suspend fun enterCode(raw: String): CodeOutcome {
        val code = FamilyCode.normalize(raw) ?: return CodeOutcome.INVALID
        val user = account.session?.userId ?: throw SignInRequired()
        // Stored before asking, so a check started meanwhile sends it too. If the request throws,
        // the code stays stored until its day ends.
        keepCode(code)
        // Overtakes a check under way, so it cannot write its answer over this one.
        generation += 1
        val answer = account.familyCheck(FamilyProofs(code))
        // The code went to the account that entered it; an answer for anyone
        // else changes nothing they should see.
        if (account.session?.userId == user) {
            unavailable = false
            // An accepted code replaces any device license proof.
            if (answer.eligible) passedProof = null
            // Only the entering account's answer is stored, though the code is forgotten below
            // whoever is signed in.
            answered = user to answer
        }
        val outcome = codeOutcome(answer)
        // Expired, used, same-edition and invalid codes are all forgotten; they would only be
        // refused again.
        if (outcome != CodeOutcome.ACCEPTED) forgetCode()
        return outcome
    }

    /** The outcome of an entered code, as shown to whoever typed it. */
    enum class CodeOutcome { ACCEPTED, INVALID, EXPIRED, USED, SAME_EDITION }

    /** Mint a gift code for a friend, remembered for the signed-in account. */
    suspend fun issueCode(): IssuedCode {
        val user = account.session?.userId ?: throw SignInRequired()
        val code = account.familyCode()
        // Keyed by account, so issued shows nothing after another account signs in.
        issuedFor = user to code
        return code
    }

    /** The message for a purchase or claim the server refused. */
    fun purchaseFailed(
        t: Texts,
        e: Throwable,
        play: Boolean,
        /** A code — typed or stored — was offered for this purchase. */
        codeSent: Boolean,
    ): String {
        // Errors other than BradaniaApiError leave the stored code, proof and answer untouched.
        if (e !is BradaniaApiError) return t.describe(e)
        return when {
            e.code == "upgrade_not_eligible" -> {
                refused(e.reason)
                val aboutCode = codeRefusal(e.reason)
                when {
                    // A refused Play claim gets one message, whatever the reason.
                    play -> t.familyPlayRefused
                    // A used purchase is only blamed on the code when one was sent.
                    aboutCode != null && (aboutCode != CodeOutcome.USED || codeSent) ->
                        t.codeOutcome(aboutCode)
                    else -> t.familyRefused
                }
            }
            // A 404 counts as unavailable checkout, whatever its code.
            e.code in UNAVAILABLE_CODES || e.status == 404 -> {
                // Checkout is not available: stop offering the Family edition
                // instead of sending every owner into the same dead button.
                unavailable = true
                t.checkoutUnavailable
            }
            else -> t.describe(e)
        }
    }

    /**
     * Play refused a Family purchase claim: forget the refused proof, and show
     * the explanation at most once per purchase token. Only a hash of the token
     * is remembered, for the latest tokens.
     */
    fun playClaimRefused(purchaseToken: String, reason: String?) {
        refused(reason)
        // Only a 16-long prefix of the token's SHA-256 is stored, never the token itself.
        val key = ProjectSnapshot.sha256(purchaseToken.toByteArray(Charsets.UTF_8)).take(16)
        val seen = prefs.list(KEY_REFUSED)
        // refused() has already run, so a repeated token still forgets the proofs; only the
        // explanation is skipped.
        if (key in seen) return // already explained once
        // Only the 20 latest keys are kept; an older token would be explained again.
        prefs.putList(KEY_REFUSED, (seen + key).takeLast(20))
        playRefused = true
    }

    /** Dismiss the [playRefused] explanation. */
    fun dismissPlayRefused() {
        playRefused = false
    }

    private fun refused(reason: String?) {
        // The purchase-used reasons do not start with "code_", so they keep the stored code, while
        // any refusal drops the device proof.
        if (isAboutTheCode(reason)) forgetCode()
        passedProof = null
        // Store the refusal as the signed-in account's answer.
        account.session?.let {
            // Without a reason, this falls back to "upgrade_not_eligible", so silenced and
            // offersCode read a concrete reason.
            answered = it.userId to FamilyAnswer(false, reason = reason ?: "upgrade_not_eligible")
        }
    }

    /** Record in the family folder that this edition launched at [version]. Best effort. */
    fun launched(version: String) {
        // Folder failures are ignored; the launch goes on without the record.
        folder?.let { f -> runCatching { f.writeApp(FamilyEdition.LATEX.id, version) } }
    }

    /**
     * Keep the app's own descriptor in the family folder in step with the
     * account entitlement, and drop what belonged to a signed-out account.
     */
    fun entitlementChanged(e: Entitlement?) {
        folder?.let { f ->
            runCatching {
                if (e?.boughtPro == true)
                    // Bought but without an owner license, the descriptor is left as it was.
                    e.ownerLicense?.let { f.syncOwner(FamilyEdition.LATEX.id, it) }
                else f.syncOwner(FamilyEdition.LATEX.id, null)
            }
        }
        if (e == null) {
            // Signed out: the proof belonged to the account that presented it.
            passedProof = null
            issuedFor = null
        }
        // An owned edition needs no code.
        if (e?.pro?.owned == true) forgetCode()
    }

    companion object {
        private const val KEY_CODE = "family.code"
        private const val KEY_CODE_UNTIL = "family.codeUntil"
        private const val KEY_REFUSED = "family.refusedPurchases"

        // Reasons that say the purchase behind a code was already used.
        private val USED_REASONS = setOf(
            "family_purchase_used",
            "student_purchase_used",
        )

        // Error codes that say "checkout cannot run now" — never an
        // ownership verdict.
        private val UNAVAILABLE_CODES = setOf(
            "checkout_unavailable",
            "store_unavailable",
            "invalid_request",
            "invalid_response",
        )

        /** The local outcome of a server verdict on an entered code. */
        fun codeOutcome(answer: FamilyAnswer): CodeOutcome = when {
            answer.eligible -> CodeOutcome.ACCEPTED
            else -> codeRefusal(answer.reason) ?: CodeOutcome.INVALID
        }

        /** The code outcome a refusal reason stands for, if it is about a code. */
        fun codeRefusal(reason: String?): CodeOutcome? = when (reason) {
            "code_expired" -> CodeOutcome.EXPIRED
            "code_same_edition" -> CodeOutcome.SAME_EDITION
            "code_invalid" -> CodeOutcome.INVALID
            in USED_REASONS -> CodeOutcome.USED
            else -> null
        }

        /** Whether a refusal reason is about the entered code. */
        private fun isAboutTheCode(reason: String?) = reason?.startsWith("code_") ?: false
    }
}
