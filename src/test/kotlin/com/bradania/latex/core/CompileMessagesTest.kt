/*
 * Checks the English and German wording that CompileMessages.describe gives. A CompileResult gives
 * a single string; a client, token or sign-in failure gives a pair of the text and an upgrade plan
 * to offer, or null.
 */
package com.bradania.latex.core

import kotlin.test.Test
import kotlin.test.assertEquals

/** CompileMessages worded through the shipped English table. */
class CompileMessagesTest {

    private val t = Texts.EN

    @Test
    fun `a failed compile is described`() {
        assertEquals(
            "The compile failed and no PDF was made. See the errors for what went wrong.",
            CompileMessages.describe(CompileResult(CompileResult.Status.FAILURE), t),
        )
    }

    @Test
    fun `a daily_limit refusal is described with its upgrade plan`() {
        val refused = CompileClientError.Refused(429, "daily_limit", "", "plus", null)
        // A daily_limit refusal passes its upgrade plan on as the second part of the pair.
        assertEquals(
            "You have used today’s compiles. The count starts again tomorrow." to "plus",
            CompileMessages.describe(refused, t),
        )
    }

    @Test
    fun `results are worded by status, limit, plan and locale`() {
        assertEquals("Compiled in 1.2 s.", CompileMessages.describe(CompileResult(CompileResult.Status.SUCCESS, runMs = 1234), t))
        // The German table writes the decimal comma; 1234 ms is shown as 1.2 s in English and 1,2
        // s in German.
        assertEquals("Compiled in 1,2 s.",
            CompileMessages.describe(CompileResult(CompileResult.Status.SUCCESS, runMs = 1234), Texts.of(AppLanguage.DE)))
        assertEquals("A PDF was made, with 1 error.", CompileMessages.describe(CompileResult(CompileResult.Status.PARTIAL, nErrors = 1), t))
        // With limitS 60 and upgrade "pro", the text names the limit and the Pro plan; without
        // both (next case) only the plain timeout sentence is left.
        assertEquals(
            "The compile ran past 60 seconds, the limit of the free plan, and was stopped. LaTeX Pro allows longer compiles.",
            CompileMessages.describe(CompileResult(CompileResult.Status.TIMEOUT, limitS = 60, upgrade = "pro"), t),
        )
        assertEquals(
            "The compile ran past the time limit and was stopped.",
            CompileMessages.describe(CompileResult(CompileResult.Status.TIMEOUT), t),
        )
    }

    @Test
    fun `failures are worded by kind`() {
        // A busy refusal with no retry time still names 10 seconds.
        assertEquals(
            "The compile server is busy. Try again in 10 seconds." to null,
            CompileMessages.describe(CompileClientError.Refused(503, "busy", "", null, null), t),
        )
        // An unknown code is shown with its code and message, and its upgrade plan "pro" is not
        // passed on.
        assertEquals(
            "Couldn’t compile: odd: detail" to null,
            CompileMessages.describe(CompileClientError.Refused(400, "odd", "detail", "pro", null), t),
        )
        // session_invalid counts as a sign-out only with status 401; with 403 (next case) the
        // generic token error shows status and code.
        assertEquals(
            "You were signed out. Sign in again to go on." to null,
            CompileMessages.describe(BradaniaTokenService.TokenError.Refused(401, "session_invalid"), t),
        )
        assertEquals(
            "Couldn’t get a compile pass: 403 session_invalid" to null,
            CompileMessages.describe(BradaniaTokenService.TokenError.Refused(403, "session_invalid"), t),
        )
        assertEquals("Sign in to compile." to null, CompileMessages.describe(SignInRequired(), t))
    }
}
