package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

/** Family-code dialog: submits the entered code and keeps the outcome. */
internal class CheckEnterCode(private val model: AppModel, private val input: MutableState<String>, private val outcome: MutableState<FamilyModel.CodeOutcome?>) {
    /**
     * The new outcome replaces the old one; if enterCode throws, the old outcome stays.
     */
    suspend operator fun invoke() { outcome.value = model.family.enterCode(input.value) }
}
