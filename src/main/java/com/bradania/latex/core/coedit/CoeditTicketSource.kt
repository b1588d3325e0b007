package com.bradania.latex.core.coedit

/** A source of project tickets. */
interface CoeditTicketSource {
  /**
   * Passing refresh asks for a ticket that skips any cached one; the result may be null.
   */
  suspend fun ticket(refresh: Boolean): String?
}
