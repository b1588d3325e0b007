package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditCryptoError
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.RelayError
import kotlinx.coroutines.CoroutineScope

/**
 * Runs one co-editing action of a dialog: [busy] while it runs, its failure in [problem] (empty when
 * none), and [plans] set when the relay refuses it for the plan the ticket carries.
 */
internal fun coeditDialogAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String>,
    t: Texts,
    plans: MutableState<Boolean>,
    block: suspend () -> Unit,
) {
    busy.value = true
    problem.value = ""
    scope.launchAction(
        onError = { e ->
            if (coeditNeedsPlan(e)) plans.value = true
            problem.value = t.describeCoedit(e)
        },
        onDone = { busy.value = false },
        block = block,
    )
}

/** Whether the relay refused for the plan (payment required). */
internal fun coeditNeedsPlan(e: Throwable): Boolean = e is RelayError && e.status == 402

/** Plain words for a co-editing failure; others go through [describe]. */
fun Texts.describeCoedit(e: Throwable): String = when {
    e is CoeditCryptoError -> coeditNotInvite
    coeditNeedsPlan(e) -> coeditNeedsPlus
    e is RelayError && e.code == "no_invite" -> coeditInviteGone
    e is RelayError && e.code == "no_project" -> coeditGone
    e is RelayError && e.code == "too_many_projects" -> coeditTooManyProjects
    // Without an account (or a dev identity) there is nobody to edit as.
    e is BradaniaApiError && e.code == "session_invalid" -> coeditAccountWhy
    e is RelayError -> somethingWrong("${e.status} ${e.code}")
    else -> describe(e)
}

/** What a shared project's status says. */
fun Texts.coeditStatus(status: CoeditProject.Status): String = when (status) {
    CoeditProject.Status.Synced -> coeditSynced
    CoeditProject.Status.Connecting -> coeditConnecting
    is CoeditProject.Status.Sending -> coeditSending
    is CoeditProject.Status.Offline -> coeditOffline
    CoeditProject.Status.Waiting -> coeditWaiting
    is CoeditProject.Status.Ended -> when (status.ending) {
        CoeditProject.Ending.REMOVED -> coeditRemoved
        CoeditProject.Ending.DELETED -> coeditEnded
    }
}
