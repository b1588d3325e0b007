package com.bradania.family

import kotlinx.serialization.Serializable

/** The family's published product list, as fetched from `family/v1.json`. */
@Serializable
data class FamilyProductList(val products: List<FamilyProduct>) {
    companion object {
        fun decode(text: String): FamilyProductList = familyJson.decodeFromString(serializer(), text)
    }
}
