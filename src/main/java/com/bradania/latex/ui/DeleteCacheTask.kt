package com.bradania.latex.ui

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Deletes the cache and returns the bytes left afterwards. */
internal class DeleteCacheTask(private val cache: File) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long {
        // The delete result is not checked; the measured size shows leftovers.
        cache.deleteRecursively()
        return bytes(cache)
    }
}
