/*
 * Looks up the file name at an index and returns its list key.
 */
package com.bradania.latex.ui

internal class FileListKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
