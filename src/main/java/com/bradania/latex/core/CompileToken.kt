/*
 * Plain record, without @Serializable, of a token, plan, expiry instant and server list.
 */
package com.bradania.latex.core

import java.time.Instant

data class CompileToken(val token: String, val plan: String, val expiresAt: Instant, val servers: List<String>)
