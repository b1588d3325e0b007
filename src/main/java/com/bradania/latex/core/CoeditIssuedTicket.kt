package com.bradania.latex.core

import java.time.Instant

/**
 * An issued co-editing ticket with its expiry and optional relay.
 */
data class CoeditIssuedTicket(
    val ticket: String,
    val expiresAt: Instant,
    val relay: String?,
)
