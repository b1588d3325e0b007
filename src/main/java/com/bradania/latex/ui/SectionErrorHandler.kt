package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.Texts

/** Family-code section: shows why issuing a code failed. */
internal class SectionErrorHandler(private val t: Texts, private val problem: MutableState<String?>) {
    /**
     * Rejects and 404s become the try-later message; other failures use describe.
     */
    suspend operator fun invoke(e: Exception) { problem.value = t.describeFamily(e, issuing = true) }
}
