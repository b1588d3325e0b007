package com.bradania.latex.core

/** Turns a compile outcome or a thrown failure into a short, localised sentence. */
object CompileMessages {

    /** Describe a compile result the engine completed; returns the body sentence. */
    fun describe(r: CompileResult, t: Texts): String {
        // runMs is in milliseconds and is shown in seconds to one decimal, using the Texts locale
        // for the decimal mark: 1234 ms gives "1.2".
        val secs = "%.1f".format(t.locale, r.runMs / 1000.0)
        // As the return value, this when must cover every Status; with no else branch, a new
        // status needs its own branch here.
        return when (r.status) {
            CompileResult.Status.SUCCESS -> t.compiledIn(secs)
            // A partial result reports only the error count, not the time.
            CompileResult.Status.PARTIAL -> t.partial(r.nErrors)
            CompileResult.Status.FAILURE -> t.failure
            CompileResult.Status.TIMEOUT -> {
                // When the server sends no limit, the generic time-limit wording is used instead
                // of a number of seconds.
                val limit = r.limitS?.let { t.seconds(it) } ?: t.timeLimit
                // The wording depends on the plan the server suggests upgrading to.
                when (r.upgrade) {
                    "pro" -> t.timeoutFree(limit)
                    "plus" -> t.timeoutPro(limit)
                    else -> t.timeoutOther(limit)
                }
            }
        }
    }

    /** Describe a failure. Returns the sentence and, for project and daily limits, the
     *  server-advertised upgrade plan name; null otherwise. */
    fun describe(e: Throwable, t: Texts): Pair<String, String?> = when (e) {
        is CompileClientError.Refused -> when (e.code) {
            "project_limit" -> t.projectLimit to e.upgrade
            "server_full" -> t.serverFull to null
            "busy" -> t.busy(e.retryAfter ?: 10) to null
            "daily_limit" -> t.dailyLimit to e.upgrade
            // An unmapped code: show it, with its detail when there is one.
            else -> t.couldNotCompile(e.code + if (e.detail.isEmpty()) "" else ": ${e.detail}") to null
        }
        is CompileClientError.NoServerReachable -> t.noServer to null
        is CompileClientError.InvalidResponse -> t.invalidResponse to null
        is SignInRequired -> t.signInToCompile to null
        is BradaniaTokenService.TokenError.Refused ->
            // A 401 with code session_invalid gets the signed-out notice; any other refusal
            // keeps the "No pass" message.
            (if (e.status == 401 && e.code == "session_invalid") t.signedOutNotice
             else t.noPass(e.message ?: "")) to null
        is BradaniaTokenService.TokenError -> t.noPass(e.message ?: "") to null
        is ProjectSnapshot.TooLarge -> t.tooLarge to null
        // Any other throwable: its message, else its class name.
        else -> t.couldNotCompile(e.message ?: e::class.simpleName ?: "?") to null
    }
}
