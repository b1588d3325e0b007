/*
 * Builds and parses co-editing invite links, and seals or opens the JSON payloads tied to an
 * invite. make creates a fresh invite id and a 32-byte secret. link renders the prefix, the
 * project, a dot, the invite and a k fragment, and parse accepts either prefix and reverses that.
 * The key is derived from the secret on each access. Every seal or open call passes a context
 * naming the purpose, project and invite, plus the device for join requests.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.SecureBytes
import com.bradania.latex.core.wireJson

/**
 * A co-editing invite: the project id, an invite id, and a 32-byte secret.
 * The ids travel in the link path and the secret in its fragment; invite
 * metadata and join requests are sealed under a key derived from the secret.
 */
public class CoeditInvite public constructor(
    public val project: String,
    public val invite: String,
    public val secret: ByteArray,
) {

    public val link: String
        get() = "$WEB_PREFIX$project.$invite#k=${Base64URL.encode(secret)}"

    internal val key: ByteArray
        get() = CoeditCrypto.derive(secret, "invite")

    public fun sealMeta(meta: CoeditInviteMeta): String = Base64URL.encode(
        CoeditCrypto.seal(
            wireJson.encodeToString(CoeditInviteMeta.serializer(), meta).toByteArray(),
            key,
            CoeditCrypto.context("invite", project, invite),
        ),
    )

    /**
     * Passes the same context as sealMeta, so a box opens here only for the project and invite it
     * was sealed with.
     */
    public fun openMeta(box: String): CoeditInviteMeta =
        decode(box, CoeditCrypto.context("invite", project, invite)) { wireJson.decodeFromString(CoeditInviteMeta.serializer(), it) }

    public fun sealRequest(request: CoeditJoinRequest, device: String): String = Base64URL.encode(
        CoeditCrypto.seal(
            wireJson.encodeToString(CoeditJoinRequest.serializer(), request).toByteArray(),
            key,
            CoeditCrypto.context("join", project, invite, device),
        ),
    )

    /**
     * The device must match the one given to sealRequest, since it is part of the context.
     */
    public fun openRequest(box: String, device: String): CoeditJoinRequest =
        decode(box, CoeditCrypto.context("join", project, invite, device)) { wireJson.decodeFromString(CoeditJoinRequest.serializer(), it) }

    /**
     * A bad Base64URL string and any failure while opening or parsing the JSON both become
     * CoeditCryptoError, so callers see a single error type.
     */
    private fun <T> decode(box: String, aad: String, read: (String) -> T): T {
        val sealed = Base64URL.decode(box) ?: throw CoeditCryptoError()
        return runCatching { read(CoeditCrypto.open(sealed, key, aad).decodeToString()) }
            .getOrElse { throw CoeditCryptoError() }
    }

    /**
     * Compares the secret by contents, because ByteArray equality is by reference.
     */
    override fun equals(other: Any?): Boolean =
        other is CoeditInvite && other.project == project && other.invite == invite && other.secret.contentEquals(secret)

    override fun hashCode(): Int = 31 * (31 * project.hashCode() + invite.hashCode()) + secret.contentHashCode()

    public companion object {
        public const val WEB_PREFIX: String = "https://coedit.example/join/"
        public const val APP_PREFIX: String = "coedit-app://join/"

        public fun make(project: String): CoeditInvite =
            CoeditInvite(project, CoeditID.make(), SecureBytes.random(32))

        // Returns null instead of throwing for any text that is not a complete invite link.
        public fun parse(text: String): CoeditInvite? {
            val trimmed = text.trim()
            val hash = trimmed.indexOf('#')
            if (hash < 0) return null
            val base = trimmed.substring(0, hash)
            val prefix = listOf(WEB_PREFIX, APP_PREFIX).firstOrNull { base.startsWith(it) } ?: return null
            // Drops any query and a trailing slash before splitting on the dot, so a path of
            // "P.I/?x=1" yields [P, I].
            val ids = base.substring(prefix.length)
                .substringBefore('?')
                .removeSuffix("/")
                .split('.')
            // Params are split on & and then on the first = only, so a value that contains = stays
            // whole. The first k that has a value wins.
            val params = trimmed.substring(hash + 1)
                .splitNonEmpty('&')
                .map { it.splitNonEmpty('=', maxSplits = 1) }
            val secret = params.firstOrNull { it.size == 2 && it[0] == "k" }
                ?.get(1)
                ?.let(Base64URL::decode) ?: return null
            // Both ids must be 22-character Base64URL strings of 16 bytes, and the decoded secret
            // must be exactly 32 bytes.
            if (
                ids.size != 2 || !CoeditID.isValid(ids[0]) ||
                !CoeditID.isValid(ids[1]) || secret.size != 32
            ) {
                return null
            }
            return CoeditInvite(ids[0], ids[1], secret)
        }

        // Unlike String.split, this drops empty pieces between or around separators, and it stops
        // splitting once maxSplits pieces are collected, keeping the rest as one final piece. With
        // maxSplits 1, "k=a=b" gives [k, a=b], while "=x" gives only [x].
        private fun String.splitNonEmpty(separator: Char, maxSplits: Int = Int.MAX_VALUE): List<String> {
            val parts = mutableListOf<String>()
            var start = 0
            for ((index, char) in withIndex()) {
                if (parts.size >= maxSplits) break
                if (char != separator) continue
                if (index > start) parts += substring(start, index)
                start = index + 1
            }
            if (start < length) parts += substring(start)
            return parts
        }
    }
}
