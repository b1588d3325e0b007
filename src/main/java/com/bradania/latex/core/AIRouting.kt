package com.bradania.latex.core

/** Where the request should go, or why it cannot be sent anywhere yet. */
sealed interface AIRouting {
    /** Send it here. */
    data class Ready(val route: AIRoute) : AIRouting

    /** Send nothing, for the given reason. */
    data class Blocked(val reason: AIBlocked) : AIRouting
}
