package com.bradania.latex.core

import com.bradania.family.FamilyEdition

/**
 * Trusted signing keys for inter-app family calls and content-provider trust.
 *
 * Only fingerprints listed here are accepted. Unknown or mismatched signers
 * fail closed.
 */
object FamilySigners {
    /** SHA-256 fingerprints (lowercase hex, no separators) per product edition. */
    val PINNED: Map<FamilyEdition, Set<String>> =
        mapOf(
            FamilyEdition.ZOTERO to
                setOf(
                    "8fe9c08b3a058ce47bb8f08ddfbbb68b73d01a21f7ac5da7f147a74ae45c48f2",
                    "b6f7bb3efb5783ccd17371989b85c4f37e709f6cfbf1ba0e138588d6b862c4e4",
                ),
            FamilyEdition.MENDELEY to
                setOf(
                    "a702021dfe07ba3c9726b0eea0f53de47c93ac8df7d5c2956f6d738453495133",
                    "08d96898bd423c082449c162e5ed0684a6d6da645c2eb6943bd6783e3abed4ed",
                ),
            FamilyEdition.READ to
                setOf(
                    "bcff4a16eacf238f07311bd0734c26374d0f3bbf25e0c8503c1293ca1807deee",
                    "b6f7bb3efb5783ccd17371989b85c4f37e709f6cfbf1ba0e138588d6b862c4e4",
                ),
        )

    /**
     * Each key appears once even when pinned for several editions, and the list is in a stable
     * sorted order.
     */
    val digests: List<String>
        get() = PINNED.values.flatten().map { normalize(it) }.distinct().sorted()

    /** Lowercase hex without `:` or space separators. */
    fun normalize(hex: String): String = hex.replace(":", "").replace(" ", "").lowercase()

    fun bytes(hex: String): ByteArray? {
        val h = normalize(hex)
        // Anything other than exactly 64 hex digits after normalising yields null, so a malformed
        // pin can never match.
        if (h.length != 64 || h.any { it !in "0123456789abcdef" }) return null
        // Two hex digits per byte: "ff" parses to 255 and is stored as the signed byte -1.
        return ByteArray(32) { i -> h.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Whether any of the caller's [packages] is a family app, i.e. one that
     * [signedWith] confirms is signed by a pinned key for its edition.
     */
    fun allowsCaller(
        packages: List<String>,
        signedWith: (String, ByteArray) -> Boolean,
        pinned: Map<FamilyEdition, Set<String>> = PINNED,
    ): Boolean = packages.any { pkg -> isFamilyApp(pkg, signedWith, pinned) }

    /**
     * Whether [providerPackage] may own [edition]'s content-provider authority:
     * it must be the edition's own package and be family-signed.
     */
    fun trustsProvider(
        edition: FamilyEdition,
        providerPackage: String?,
        signedWith: (String, ByteArray) -> Boolean,
        pinned: Map<FamilyEdition, Set<String>> = PINNED,
    ): Boolean =
        providerPackage == edition.androidPackage && isFamilyApp(providerPackage, signedWith, pinned)

    private fun isFamilyApp(
        pkg: String?,
        signedWith: (String, ByteArray) -> Boolean,
        pinned: Map<FamilyEdition, Set<String>>,
    ): Boolean {
        // A package that maps to no edition is never a family app.
        val edition = FamilyEdition.ofPackage(pkg) ?: return false

        // LaTeX itself is never treated as a family app.
        if (edition == FamilyEdition.LATEX) return false

        // Malformed pins are dropped silently, and an edition with no usable pins matches nothing.
        val keys = pinned[edition].orEmpty().mapNotNull { bytes(it) }
        // A throwing check, including a failed `!!`, counts as not signed, so errors fail closed.
        return keys.any { key ->
            runCatching { signedWith(pkg!!, key) }.getOrDefault(false)
        }
    }
}
