package com.bradania.latex.core

import com.bradania.family.FamilyEdition

/**
 * The other apps of the bradania family, in the order they are recommended.
 */
internal val OTHER_EDITIONS: List<FamilyEdition> = listOf(
    FamilyEdition.ZOTERO,
    FamilyEdition.MENDELEY,
    FamilyEdition.READ,
)
