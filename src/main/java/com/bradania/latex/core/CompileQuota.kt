/*
 * Serializable daily compile counters read from snake_case keys, both defaulting to zero when
 * missing.
 */
package com.bradania.latex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompileQuota(
    @SerialName("used_today") val usedToday: Int = 0,
    @SerialName("limit_today") val limitToday: Int = 0,
)
