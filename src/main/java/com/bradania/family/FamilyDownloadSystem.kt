package com.bradania.family

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A system a product has a download page for. */
@Serializable
enum class FamilyDownloadSystem {
    @SerialName("linux") LINUX,
    @SerialName("mac") MAC,
    @SerialName("windows") WINDOWS,
    @SerialName("android") ANDROID,
}
