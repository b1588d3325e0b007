package com.bradania.family

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The texts a product's notice shows: its name, a one-line pitch, what it adds, its price, and why now. */
@Serializable
enum class FamilyTextField {
    @SerialName("name") NAME,
    @SerialName("line") LINE,
    @SerialName("adds") ADDS,
    @SerialName("price") PRICE,
    @SerialName("reason") REASON,
}
