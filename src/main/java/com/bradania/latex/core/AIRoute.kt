/*
 * A sealed set of places that AI requests can go. Each variant reports a fixed AIEngine, and only
 * OwnKey carries data, its endpoint.
 */
package com.bradania.latex.core

/** Where AI requests are sent. */
sealed interface AIRoute {
    val engine: AIEngine

    data object ThisDevice : AIRoute {
        override val engine get() = AIEngine.THIS_DEVICE
    }

    data object OwnComputer : AIRoute {
        override val engine get() = AIEngine.OWN_COMPUTER
    }

    data class OwnKey(val endpoint: OwnKeyEndpoint) : AIRoute {
        override val engine get() = AIEngine.OWN_KEY
    }
}
