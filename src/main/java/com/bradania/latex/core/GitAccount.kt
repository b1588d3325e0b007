package com.bradania.latex.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** One stored forge identity. `server` is the stored, lowercased host used for matching. */
@Serializable
data class GitAccount(
    val id: String,
    val host: String,
    val server: String,
    val name: String,
    val username: String = "",
    val authorName: String = "",
    val authorEmail: String = "",
) {
    val gitHost: GitHost get() = GitHost.ofWire(host) ?: GitHost.OTHER
    /**
     * The secret is keyed by id, so editing the server keeps the token.
     */
    val secretName: String get() = "git.$id"
    val signature: GitSignature get() {
        val n = authorName.trim()
        val e = authorEmail.trim()
        // Both fields must be non-blank after trimming; otherwise the fallback signature is used.
        return if (n.isNotEmpty() && e.isNotEmpty()) GitSignature(n, e) else GitSignature.FALLBACK
    }
    /**
     * A username fixed by the host takes precedence over the stored one.
     */
    fun auth(token: String): GitAuth = GitAuth(gitHost.username ?: username, token)

    companion object {
        const val SETTINGS_KEY = "git.accounts"

        fun create(
            host: GitHost,
            server: String? = null,
            name: String = "",
            username: String = "",
            authorName: String = "",
            authorEmail: String = "",
            id: String = ProjectConfig.randomName(),
        ): GitAccount {
            // Stored lowercased, so matching compares against the lowercased query.
            val wire = (server ?: host.server.orEmpty()).lowercase()
            val display = name.ifEmpty { host.displayName ?: wire }
            return GitAccount(id, host.wire, wire, display, username, authorName, authorEmail)
        }

        /** Which stored account a server should use: exact id if still stored, else same server, else null. */
        fun matching(server: String, preferred: String?, accounts: List<GitAccount>): GitAccount? =
            accounts.firstOrNull { it.id == preferred } ?: accounts.firstOrNull { it.server == server.lowercase() }

        fun decode(text: String?): List<GitAccount> {
            // Null text, malformed JSON or a non-array top level all yield an empty list rather
            // than an error.
            val array = text?.let { runCatching { Json.parseToJsonElement(it) as? JsonArray }.getOrNull() }
                ?: return emptyList()
            return array.mapNotNull(::entry)
        }

        // Entries that fail to parse are dropped rather than discarding the whole account list;
        // only missing optional fields migrate.
        internal fun entry(value: JsonElement): GitAccount? {
            val o = value as? JsonObject ?: return null
            val id = o.string("id") ?: return null
            val host = o.string("host") ?: return null
            // The parsed host is discarded, but an unrecognised host drops the entry here, even
            // though gitHost would map it to OTHER.
            GitHost.ofWire(host) ?: return null
            val server = o.string("server") ?: return null
            val name = o.string("name") ?: return null
            // A username, authorName or authorEmail key holding a non-string drops the whole entry
            // instead of defaulting to "".
            val username = optionalString(o, "username") ?: return null
            val authorName = optionalString(o, "authorName") ?: return null
            val authorEmail = optionalString(o, "authorEmail") ?: return null
            return GitAccount(id, host, server, name, username, authorName, authorEmail)
        }

        fun encode(accounts: List<GitAccount>): String = tolerantJson.encodeToString(accounts)

        // A missing optional key migrates to ""; a present key with the wrong type must not be
        // silently replaced by a default.
        private fun optionalString(o: JsonObject, key: String): String? =
            if (key !in o) "" else o.string(key)
    }
}
