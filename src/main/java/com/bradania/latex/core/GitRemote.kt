package com.bradania.latex.core

import java.net.URI

/**
 * An HTTPS Git remote. Overleaf project pages are mapped to their `git.overleaf.com` clone URL.
 */
data class GitRemote(
    val url: String,
    val host: GitHost,
    val server: String,
    val suggestedName: String,
) {
    companion object {
        /**
         * Parse `text`, which may be a bare URL or a full `git clone …` command. Both `https://` and
         * the `git@host:owner/repo` shorthand are accepted; only HTTPS remotes are returned.
         */
        fun parse(text: String): GitRemote? {
            var s = text.trim()
            // Option words starting with "-" are skipped; if nothing is left, the empty string
            // fails the scheme check below.
            if (s.startsWith("git clone ")) {
                s = s.removePrefix("git clone ")
                    .split(' ')
                    .firstOrNull { it.isNotEmpty() && !it.startsWith("-") }
                    ?: ""
            }

            val at = s.indexOf('@')
            val colon = s.indexOf(':')
            if (at >= 0 && at < colon && !s.contains("://")) {
                val server = s.substring(at + 1, colon)
                if (GitHost.of(server) == GitHost.OTHER) return null
                s = "https://$server/${s.substring(colon + 1)}"
            }

            // A malformed string yields null instead of throwing.
            val uri = runCatching { URI(s) }.getOrNull() ?: return null
            if (uri.scheme?.lowercase() != "https") return null
            val server = uri.host?.lowercase() ?: return null
            if (server.isEmpty()) return null

            // Empty segments are dropped, so doubled or trailing slashes never produce an empty
            // name.
            var path = (uri.path ?: "").split('/').filter { it.isNotEmpty() }

            // An Overleaf project page maps to the Git bridge, which takes the bare project id.
            if (
                server.endsWith("overleaf.com") &&
                server != "git.overleaf.com" &&
                path.size >= 2 &&
                path[0] == "project"
            ) {
                return GitRemote(
                    url = "https://git.overleaf.com/${path[1]}",
                    host = GitHost.OVERLEAF,
                    server = "git.overleaf.com",
                    suggestedName = "Overleaf",
                )
            }

            val host = GitHost.of(server)
            path = when (host) {
                // The first two segments, owner and repository, are the URL.
                GitHost.GITHUB -> path.take(2)
                // GitLab puts `/-/` between the repository and the page within it (issues, commit,
                // tree, blob…); anything after it is not part of the repository.
                GitHost.GITLAB -> path.indexOf("-").let { if (it >= 0) path.take(it) else path }
                // git.overleaf.com is `/<projectId>` with nothing after it.
                GitHost.OVERLEAF -> path.take(1)
                // Unknown hosts: best-effort, and the name is guesswork.
                GitHost.OTHER -> path
            }
            // A URL with no path segments is rejected.
            val last = path.lastOrNull() ?: return null

            // This constructor quotes illegal characters and omits port -1. Query and fragment are
            // dropped.
            val url = URI(
                "https", null, server, uri.port, "/" + path.joinToString("/"), null, null,
            ).toASCIIString()

            return GitRemote(
                url = url,
                host = host,
                server = server,
                suggestedName = if (host == GitHost.OVERLEAF) "Overleaf" else last.removeSuffix(".git"),
            )
        }
    }
}
