package com.bradania.latex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Texts

/**
 * The plans: what each one gives, LaTeX Pro (bought once, at the family price where the family
 * offer applies, or tried for free) and Plus (yearly or monthly), with the purchase under way,
 * restoring purchases and family codes. Buying needs an account, so signed out it offers the
 * sign-in first. [focus] ("pro" or "plus") marks the offer the caller is asking about.
 *
 * Whatever a purchase or trial gives arrives only as the account's entitlement from the server.
 */
@Composable
fun PlansDialog(model: AppModel, focus: String? = null, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val account = model.account
    val billing = model.billing
    val family = model.family
    val scope = rememberCoroutineScope()
    // The action running ("pro", "family", "yearly", "monthly", "trial", "check", "restore",
    // "load"), so only its button spins and no second one starts meanwhile.
    var busy by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var showAccount by remember { mutableStateOf(false) }
    var enteringCode by remember { mutableStateOf(false) }
    val session = account.session

    LaunchedEffect(Unit) { runCatching { loadBilling(billing) } }
    // Signing in here asks again what this account owns and whether the family price applies.
    LaunchedEffect(session) {
        if (session != null) {
            checkBilling(billing)
            family.check()
        }
    }

    fun act(action: String, describe: (Exception) -> String, block: suspend () -> Unit) {
        busy = action
        problem = null
        scope.launchAction({ problem = describe(it) }, { busy = null }, block)
    }

    // A refused purchase is worded by the family model, which also forgets a refused code.
    fun buy(action: String, block: suspend () -> Unit) = act(
        action,
        { family.purchaseFailed(t, it, play = billing.isPlay, codeSent = family.storedCode() != null) },
        block,
    )

    // The prices show signed out too; buying waits for the sign-in below.
    val canBuy = busy == null && session != null

    SettingsPage(t.plans, onDismiss) {
        SettingValue(t.yourPlan, planStatus(t, account))
        PlanTable(t)

        OfferCard(t.proTitle, t.proBody, focused = focus == "pro") {
            val proPrice = billing.prices[Offer.PRO]
            val familyPrice = billing.prices[Offer.PRO_FAMILY]
            when {
                account.proOwned -> Text(t.owned, fontWeight = FontWeight.SemiBold)
                family.eligible && familyPrice != null -> {
                    Text(t.familyPriceTitle, fontWeight = FontWeight.SemiBold)
                    Footer(t.familyPriceDetail)
                    Button(onClick = { buy("family") { buyProFamily(billing) } }, enabled = canBuy) {
                        BusyLabel(busy == "family", "${t.buyPro} · $familyPrice")
                    }
                }
                proPrice != null -> Button(onClick = { buy("pro") { buyPro(billing) } }, enabled = canBuy) {
                    BusyLabel(busy == "pro", "${t.buyPro} · $proPrice")
                }
            }
            // A trial is offered once per account, and only on the free plan.
            if (session != null && account.plan == Plan.FREE && account.entitlement?.trialAvailable == true) {
                OutlinedButton(
                    onClick = { act("trial", t::describe) { startProTrial(account, billing) } },
                    enabled = busy == null,
                ) { BusyLabel(busy == "trial", t.tryFree) }
                Footer(t.tryFreeDetail)
            }
            if (session != null && family.offersCode) {
                TextButton(onClick = { enteringCode = true }) { Text(t.familyCodeLine) }
            }
            FamilyCodeSection(model)
        }

        OfferCard(t.plusTitle, t.plusBody, focused = focus == "plus") {
            val yearly = billing.prices[Offer.PLUS_YEARLY]
            val monthly = billing.prices[Offer.PLUS_MONTHLY]
            if (account.plan == Plan.PLUS) {
                Text(planStatus(t, account), fontWeight = FontWeight.SemiBold)
            } else {
                if (yearly != null) {
                    Button(onClick = { buy("yearly") { buyPlusYearly(billing) } }, enabled = canBuy) {
                        BusyLabel(busy == "yearly", "${t.yearly} · $yearly ${t.perYear}")
                    }
                    billing.yearlyPerMonth?.let { Footer(t.aboutPerMonth(it)) }
                }
                if (monthly != null) {
                    OutlinedButton(onClick = { buy("monthly") { buyPlusMonthly(billing) } }, enabled = canBuy) {
                        BusyLabel(busy == "monthly", "${t.monthly} · $monthly ${t.perMonth}")
                    }
                }
            }
            Footer(if (billing.isPlay) t.plusTermsPlay else t.plusTermsPaddle)
        }
        if (!billing.isPlay) Footer(t.paddlePriceNote)

        if (session == null) {
            Text(t.signInToBuyNote, style = MaterialTheme.typography.bodyMedium)
            Button(onClick = { showAccount = true }) { Text(t.signInToBuy) }
        }
        if (billing.waiting) {
            StatusLine(t.waitingBrowser, MaterialTheme.colorScheme.primary)
            TextButton(onClick = { act("check", t::describe) { recheckBilling(billing) } }, enabled = busy == null) {
                BusyLabel(busy == "check", t.checkPurchase)
            }
        }
        if (billing.loadFailed) {
            StatusLine(t.storeUnavailable, MaterialTheme.colorScheme.error)
            TextButton(onClick = { act("load", t::describe) { loadBilling(billing) } }, enabled = busy == null) {
                BusyLabel(busy == "load", t.tryAgain)
            }
        }
        if (session != null) {
            TextButton(onClick = { act("restore", t::describe) { syncAndRefresh(billing, account) } }, enabled = busy == null) {
                BusyLabel(busy == "restore", t.restorePurchases)
            }
        }
        ProblemText(problem)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { model.platform.openUrl(t.privacyUrl) }) { Text(t.privacy) }
            TextButton(onClick = { model.platform.openUrl(t.refundUrl) }) { Text(t.refundPolicy) }
        }
    }
    if (showAccount) AccountSheet(model, onDismiss = { showAccount = false })
    if (enteringCode) FamilyCodeDialog(model, onDismiss = { enteringCode = false })
}

/** One offer, outlined in the primary colour when it is the one asked about. */
@Composable
private fun OfferCard(title: String, body: String, focused: Boolean, content: @Composable () -> Unit) {
    OutlinedCard(
        Modifier.fillMaxWidth(),
        border = if (focused) BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
        else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
            content()
        }
    }
}

/** What the free plan, LaTeX Pro and Plus each give, one row a feature. */
@Composable
private fun PlanTable(t: Texts) {
    val yes = "✓"
    val no = "—"
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PlanRow("", listOf(t.planFree, t.proTitle, t.plusTitle), header = true)
        PlanRow(t.rowEachCompile, listOf(t.seconds10, t.seconds60, t.seconds240))
        PlanRow(t.rowDaily, listOf(t.times300, t.times3000, t.times6000))
        PlanRow(t.rowProjects, listOf(t.oneProject, t.projectsMore, t.projectsMore))
        PlanRow(t.rowPriority, listOf(no, no, yes))
        PlanRow(t.fileHistory, listOf(no, yes, yes))
        PlanRow(t.planGit, listOf(no, yes, yes))
        PlanRow(t.planBradania, listOf(no, yes, yes), note = t.planBradaniaNote)
        PlanRow(t.planFormulas, listOf(yes, yes, yes))
        PlanRow(t.planFormulasPictures, listOf(no, yes, yes))
        PlanRow(t.planAiFix, listOf(no, yes, yes))
        PlanRow(t.planCoedit, listOf(no, no, yes))
    }
}

@Composable
private fun PlanRow(label: String, cells: List<String>, header: Boolean = false, note: String? = null) {
    val weight = if (header) FontWeight.SemiBold else null
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1.6f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            note?.let { Footer(it) }
        }
        cells.forEach {
            Text(
                it, Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = weight,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
