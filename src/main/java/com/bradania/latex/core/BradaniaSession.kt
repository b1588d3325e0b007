package com.bradania.latex.core

import kotlinx.serialization.Serializable

/**
 * A signed-in Bradania account: the session [token] sent as the bearer, the account's
 * [userId], and the [email] it signed in with. Kept by a [SessionStore].
 */
@Serializable
data class BradaniaSession(val token: String, val userId: String, val email: String)
