package com.bradania.family

/** The notice to show: the product it is about. */
data class FamilyNotice(val product: FamilyProduct)
