package com.bradania.latex.core.coedit

import com.bradania.latex.core.CoeditIssuedTicket
import java.time.Instant

/**
 * A [CoeditTicketSource] backed by one fetch closure plus in-memory caching
 * that fetches a new ticket when a refresh is asked for or the cached one
 * expires within five minutes.
 */
class BradaniaCoeditTickets(private val request: suspend () -> CoeditIssuedTicket) : CoeditTicketSource {
    @Volatile
    private var cached: CoeditIssuedTicket? = null

    override suspend fun ticket(refresh: Boolean): String {
        // Read the volatile once so the check and the return see the same ticket.
        val cached = cached
        // Reuse needs more than 300 s left, so a ticket expiring in 4 minutes is fetched again.
        if (!refresh && cached != null && Instant.now().plusSeconds(300).isBefore(cached.expiresAt)) {
            return cached.ticket
        }
        val issued = request()
        this.cached = issued
        return issued.ticket
    }
}
