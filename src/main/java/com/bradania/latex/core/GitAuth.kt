package com.bradania.latex.core

/**
 * Credentials for HTTPS remotes: a username and a token. The [token] is a secret and is
 * masked in [toString].
 */
data class GitAuth(val username: String, val token: String) {
    /**
     * The data-class default would print the token; only the username shows here.
     */
    override fun toString() = "GitAuth($username, token: •••)"
}
