package com.bradania.latex.ui

/** Family-code section: asks the family model for a new code. */
internal class SectionIssueCode(private val family: FamilyModel) {
    /**
     * Nothing is returned or stored here; exceptions propagate to the caller.
     */
    suspend operator fun invoke() { family.issueCode() }
}
