package com.bradania.latex.core.coedit

/**
 * The small WebSocket surface used to talk to the relay.
 */
public interface RelaySocket {
    /** Send an already-encoded protocol envelope — see [RelayMessage]. */
    public fun send(text: String)

    /**
     * Ends the connection to the relay.
     */
    public fun close()
}
