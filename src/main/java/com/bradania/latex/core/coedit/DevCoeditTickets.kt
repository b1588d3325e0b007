package com.bradania.latex.core.coedit

import com.bradania.latex.core.Http
import com.bradania.latex.core.UrlConnectionHttp
import com.bradania.latex.core.instantOf
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string

import java.time.Instant

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A ticket source that asks the relay's dev harness for a freshly minted ticket.
 *
 * Tickets are cached until five minutes before they expire; `refresh` skips the cache.
 */
class DevCoeditTickets(
  private val base: String,
  private val account: String,
  private val email: String,
  private val plan: String = "plus",
  private val http: Http = UrlConnectionHttp(),
) : CoeditTicketSource {
  private class Cached(val ticket: String, val until: Instant)

  /**
   * Volatile so a ticket cached by one caller is seen by others; two concurrent misses each mint
   * one, and the last write wins.
   */
  @Volatile private var cached: Cached? = null

  override suspend fun ticket(refresh: Boolean): String? {
    val c = cached
    // Reused only while more than 300 seconds remain: one expiring in six minutes is reused, one
    // expiring in four is replaced.
    if (!refresh && c != null && Instant.now().plusSeconds(300).isBefore(c.until)) return c.ticket
    val body = buildJsonObject {
      put("sub", account); put("email", email); put("plan", plan)
    }.toString()
    val resp = http.send(
      "POST", base.trimEnd('/') + "/dev/ticket",
      mapOf("Content-Type" to "application/json"), body.toByteArray(),
    )
    val obj = jsonObjectOf(resp.body)
    val ticket = obj?.string("ticket")
    val expires = instantOf(obj?.string("expiresAt"))
    // Any failure throws instead of returning null, and the previous cache entry is kept.
    if (resp.status != 200 || ticket == null || expires == null) throw RelayError(resp.status, "dev_ticket")
    cached = Cached(ticket, expires)
    return ticket
  }

  /** The relay's keys, as served by the dev harness. */
  suspend fun keys(): List<CoeditTicket.Key> {
    val resp = http.send("GET", base.trimEnd('/') + "/dev/keys", emptyMap(), null)
    return CoeditTicket.Key.set(resp.body)
  }
}
