package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.AIRequest
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.Texts

/** Sends a minimal completion request and reports success in [status] */
internal suspend fun AIModel.checkAIConnection(
    t: Texts,
    status: MutableState<String>,
    endpoint: OwnKeyEndpoint,
) {
    // Any failure propagates, so status is set only on success. The 16-token cap keeps the check
    // cheap.
    client.complete(endpoint, AIRequest("Answer with one word.", "Say OK.", maxTokens = 16))
    status.value = t.aiConnected
}
