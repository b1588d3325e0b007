package com.bradania.latex.core

import java.time.Instant

/** Always hands out the same never-expiring token. */
class StaticTokenSource(token: String, server: String, plan: String = "pro") : TokenSource {
  private val value = CompileToken(token, plan, Instant.MAX, listOf(server))
  /**
   * Refresh is ignored, and Instant.MAX never expires.
   */
  override suspend fun token(refresh: Boolean): CompileToken = value
}
