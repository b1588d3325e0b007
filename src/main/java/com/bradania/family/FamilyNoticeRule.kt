package com.bradania.family

/** A product becomes worth a notice once the app has counted [minimum] of [event]. */
data class FamilyNoticeRule(val event: String, val minimum: Int)
