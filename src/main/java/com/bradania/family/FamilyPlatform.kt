package com.bradania.family

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where an app of the family runs. */
@Serializable
enum class FamilyPlatform {
    @SerialName("android") ANDROID,
    @SerialName("desktop") DESKTOP,
    @SerialName("ios") IOS,
}
