package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Empties the cache on the IO dispatcher, then records the remaining size, clears the busy state
 * and marks the cache as done.
 */
internal class ClearCacheAction(
    private val cache: File,
    private val cacheBytes: MutableState<Long>,
    private val busy: MutableState<String?>,
    private val done: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stores the size actually left, not zero. If deletion throws, busy, done and the size
        // stay unchanged.
        setCacheBytes = withContext(Dispatchers.IO, DeleteCacheTask(cache))
        setBusy = null
        // Done is set only after busy has been cleared.
        setDone = "cache"
    }
    private var setBusy by busy
    private var setCacheBytes by cacheBytes
    private var setDone by done
}
