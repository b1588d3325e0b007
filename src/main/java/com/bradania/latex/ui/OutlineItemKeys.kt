/*
 * Turns a per-item key function into a per-index one through items[index].
 */
package com.bradania.latex.ui

class OutlineItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
