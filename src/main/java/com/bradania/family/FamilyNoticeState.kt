package com.bradania.family

import java.time.Instant

/** The app's own facts a notice is decided on. */
data class FamilyNoticeState(
    /** Whether the user lets the app show notices at all. */
    val enabled: Boolean,
    /** Whether a reference manager is already on the device, which silences the notices. */
    val referenceOnDevice: Boolean,
    /** The app's counts by event name, compared with the [FamilyNoticeRule]s. */
    val counts: Map<String, Int>,
    /** Ids of the products installed on the device. */
    val installed: Set<String>,
    /** When each product's notice was first shown. */
    val shownAt: Map<String, Instant>,
    /** Ids of the products whose notice the user closed. */
    val dismissedAt: Set<String>,
    /** When the user installed this app. */
    val userInstalledAt: Instant,
    /** When the app last showed a notice of any kind. */
    val lastFilesAt: Instant?,
    val now: Instant,
)
