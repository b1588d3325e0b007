package com.bradania.latex.ui

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Measures the cache's size in bytes. */
internal class CacheBytesTask(private val cache: File) : suspend (CoroutineScope) -> Long {
    /**
     * Runs in the caller's context; it switches to no dispatcher itself.
     */
    override suspend fun invoke(scope: CoroutineScope): Long = bytes(cache)
}

/** Bytes held by the files under [file], or by [file] itself; nothing when it is gone. */
internal fun bytes(file: File): Long = file.walkTopDown().filter { it.isFile }.sumOf { it.length() }
