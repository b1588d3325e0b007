package com.bradania.latex.core

import java.util.Locale

/** The Git hosts Bradania knows, with their server, token username and token page. */
enum class GitHost(
    /** Stable identifier of the host, looked up again by [ofWire]. */
    val wire: String,
) {
    OVERLEAF("overleaf"),
    GITHUB("github"),
    GITLAB("gitlab"),
    OTHER("other"),
    ;

    /** Null for a host Bradania doesn't know. */
    val server: String?
        get() = when (this) {
            // Keep these lowercase: [of] lowercases only its argument, so an uppercase entry here
            // would never match.
            OVERLEAF -> "git.overleaf.com"
            GITHUB -> "github.com"
            GITLAB -> "gitlab.com"
            OTHER -> null
        }

    /** Null for a host Bradania doesn't know. */
    val username: String?
        get() = when (this) {
            OVERLEAF -> "git"
            GITHUB -> "x-access-token"
            GITLAB -> "oauth2"
            OTHER -> null
        }

    /** Null for a host Bradania doesn't know. */
    val displayName: String?
        get() = when (this) {
            OVERLEAF -> "Overleaf"
            GITHUB -> "GitHub"
            GITLAB -> "GitLab"
            OTHER -> null
        }

    /** Where the user creates the token; null for a host Bradania doesn't know. */
    val tokenPage: String?
        get() = when (this) {
            OVERLEAF -> "https://www.overleaf.com/user/settings"
            GITHUB -> "https://github.com/settings/personal-access-tokens/new"
            GITLAB -> "https://gitlab.com/-/user_settings/personal_access_tokens"
            OTHER -> null
        }

    /**
     * [of] lowercases its argument with Locale.ROOT, so "GitHub.COM" finds GITHUB under any
     * default locale; "github.com:443" still gives OTHER.
     */
    companion object {
        /**
         * Exact, case-sensitive match; unlike [of], an unknown value gives null rather than OTHER.
         */
        fun ofWire(wire: String): GitHost? = entries.firstOrNull { it.wire == wire }

        /** A host Bradania knows, or [OTHER] for anything from a remote outside this list. */
        fun of(server: String): GitHost =
            entries.firstOrNull { it.server == server.lowercase(Locale.ROOT) } ?: OTHER
    }
}
