/*
 * Turns a per-item content-type function into a per-index one by reading items[index].
 */
package com.bradania.latex.ui

class SearchItemContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
