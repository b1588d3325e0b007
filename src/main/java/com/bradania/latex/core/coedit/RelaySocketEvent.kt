package com.bradania.latex.core.coedit

/** Something that happened on a [RelaySocket]. */
public sealed interface RelaySocketEvent {
    /**
     * Raw received text, not yet decoded; see [RelayMessage.decode].
     */
    public data class Message(val text: String) : RelaySocketEvent

    /** The socket is closed. [code] is the close code, if there is one. */
    public data class Closed(val code: Int?) : RelaySocketEvent
}
