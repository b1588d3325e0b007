package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.Texts

/** Family-code dialog: shows why checking an entered code failed. */
internal class CheckErrorHandler(private val t: Texts, private val problem: MutableState<String?>) {
    /**
     * Replaces any earlier problem; rejects and 404s show their status and code.
     */
    suspend operator fun invoke(e: Exception) { problem.value = t.describeFamily(e, issuing = false) }
}
