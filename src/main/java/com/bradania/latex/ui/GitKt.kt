package com.bradania.latex.ui

import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitAuth
import com.bradania.latex.core.GitError
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.GitSync
import com.bradania.latex.core.GitSync.Report
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectLibrary
import com.bradania.latex.core.Texts
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clones a remote into a fresh library folder and opens it as an ordinary project. */
internal suspend fun ProjectLibrary.importGit(
    remote: GitRemote,
    name: String,
    account: GitAccount,
    auth: GitAuth?,
): Project = withContext(Dispatchers.IO) {
    // Both slash kinds become dashes so a typed name stays one folder level, e.g. " a/b\c " gives
    // "a-b-c"; a blank result falls back to the remote's suggested name.
    val folderName = name.trim().replace('/', '-').replace('\\', '-')
        .takeIf(String::isNotBlank)
        ?: remote.suggestedName
    val folder = freshFolder(folderName)
    GitSync.clone(remote.url, folder, auth, account.id, GitAccountsModel.backend)
    Project(folder)
}

/** Git is available only with LaTeX Pro. */
val AppModel.gitAllowed: Boolean get() = bradania.latexPro

/** Hosts without a display name fall back to the localized "other host" wording. */
internal fun Texts.gitHostName(host: GitHost): String = host.displayName ?: gitOtherHost

internal fun Texts.gitTokenHint(host: GitHost): String? = when (host) {
    GitHost.OVERLEAF -> "$gitOverleafToken $gitOverleafPlan"
    GitHost.GITHUB -> gitHubToken
    GitHost.GITLAB -> gitLabToken
    // Other hosts get no token hint.
    GitHost.OTHER -> null
}

/**
 * Known Git errors get their own wording; the rest go through failed, with the message or else the
 * exception's class name.
 */
internal fun Texts.gitError(
    e: Throwable,
    host: GitHost?,
    failed: (String) -> String,
): String {
    // The plan hint is added only to authentication and not-found messages, with a leading space
    // to separate it.
    val overleafHint = if (host == GitHost.OVERLEAF) " $gitOverleafPlan" else ""
    return when (e) {
        is GitError.Authentication -> gitAuthFailed + overleafHint
        is GitError.NotFound -> gitNotFound + overleafHint
        is GitError.Offline -> gitOffline
        is GitError.Rejected -> gitRejected(e.reason)
        is GitError.BusyRepository -> gitBusy
        is GitError.UnsafePath -> gitUnsafePath(e.path)
        is GitError.Failed -> failed(e.detail)
        else -> failed(e.message ?: e.javaClass.simpleName)
    }
}

internal fun Texts.gitReport(report: Report): String = when (report.outcome) {
    Report.Outcome.UP_TO_DATE -> gitUpToDate
    Report.Outcome.CANCELLED -> gitCancelled
    // Only the counts of sent and received entries are shown, passed as text.
    Report.Outcome.SYNCED ->
        gitSynced(report.sent.size.toString(), report.received.size.toString())
}

/** Licences of the bundled Git libraries, skipping any whose texts cannot be loaded. */
internal fun gitLicences(): List<Licence> = listOf(
    "JGit 7.8.1 (EDL 1.0)" to listOf("licences/jgit.txt"),
    "JavaEWAH 1.2.3, Apache Commons Codec 1.22.1 (Apache-2.0)" to listOf(
        "licences/commons-codec-notice.txt",
        "licences/apache-2.0.txt",
    ),
    "SLF4J API 2.0.18 (MIT)" to listOf("licences/slf4j.txt"),
).mapNotNull { (name, paths) -> Licence.of(name, paths, Licence.Companion::classPath) }
