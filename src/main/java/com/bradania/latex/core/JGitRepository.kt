package com.bradania.latex.core

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.eclipse.jgit.api.TransportCommand
import org.eclipse.jgit.errors.NoRemoteRepositoryException
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider

/**
 * Sets a network timeout on the command and, when [auth] is given,
 * signs it in with the user's credentials.
 */
internal fun <C : TransportCommand<C, *>> C.signedIn(auth: GitAuth?): C {
    // Network operations give up after 60 seconds.
    timeout = 60
    // Without auth the command keeps whatever credentials provider it already had.
    if (auth != null) {
        credentialsProvider = UsernamePasswordCredentialsProvider(auth.username, auth.token)
    }
    return this
}

/**
 * Translates a JGit failure into a [GitError], sorted by what went
 * wrong. The whole cause chain is inspected, both its exception types
 * and its messages.
 */
internal fun gitError(e: Throwable): GitError {
    val chain = generateSequence(e) { it.cause }.toList()
    // Messages from every cause are joined and lowercased, so a phrase found anywhere in the chain
    // matches regardless of case.
    val message = chain.mapNotNull { it.message }.joinToString(" ").lowercase()
    val offline = chain.any {
        it is UnknownHostException || it is ConnectException ||
            it is NoRouteToHostException || it is SocketTimeoutException
    }
    // A network-level exception wins even when the text also mentions 401 or 404.
    return when {
        offline -> GitError.Offline()
        // Checked before NotFound, so an authentication failure's text
        // is not read as a missing repository.
        "not authorized" in message || "authentication" in message ||
            "401" in message || "403" in message -> GitError.Authentication()
        // A missing remote is recognised by exception type or by message text such as an HTTP 404.
        chain.any { it is NoRemoteRepositoryException } || "404" in message ||
            "not found" in message -> GitError.NotFound()
        else -> GitError.Failed(e.message ?: e.javaClass.simpleName)
    }
}

/** Runs [body], translating JGit and IO failures into [GitError]s. */
private inline fun <T> jgit(body: () -> T): T =
    try {
        body()
    } catch (error: GitError) {
        throw error
    } catch (error: Exception) {
        throw gitError(error)
    }
