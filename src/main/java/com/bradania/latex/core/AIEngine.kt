package com.bradania.latex.core

/** Which engine handles AI requests; [wire] is its stored id. */
enum class AIEngine(val wire: String) {
    THIS_DEVICE("thisDevice"),
    OWN_COMPUTER("ownComputer"),
    OWN_KEY("ownKey");

    companion object {
        /**
         * A null or unknown id falls back to THIS_DEVICE, so stored ids must stay unchanged.
         */
        fun of(wire: String?): AIEngine = entries.firstOrNull { it.wire == wire } ?: THIS_DEVICE
    }
}
