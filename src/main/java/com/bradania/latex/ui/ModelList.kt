package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.OwnKeyEndpoint

/** Fetches the endpoint's model list and stores it in [listed]. */
internal suspend fun AIModel.loadModelList(
    endpoint: OwnKeyEndpoint,
    listed: MutableState<List<String>>,
) {
    // If the fetch throws, listed keeps its previous value.
    listed.value = client.models(endpoint)
}
