package com.bradania.latex.core.coedit

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Settings for live co-editing: the relay server the app talks to and its ticket keys. */
object CoeditFeature {
    val relay: String? = "https://coedit.example"

    /**
     * The relay's ticket-verification public keys, baked in; join tickets are verified against these.
     */
    val ticketKeys: List<CoeditTicket.Key> = listOf(
        checkNotNull(CoeditTicket.Key.jwk(buildJsonObject {
            // If this key is malformed, checkNotNull throws when CoeditFeature is first used,
            // instead of silently dropping the key.
            put("kty", "EC"); put("crv", "P-256"); put("kid", "2026-11-26")
            put("x", "I_pJ-H6R9g6Mj33uCNFhDUVjGxjOBf2DgwmEiHClCuc")
            put("y", "PXQ2HT5Ehnw2w-2LnrpYpC3AaSDoROIe2NppvCg-eQQ")
        })),
    )
}
