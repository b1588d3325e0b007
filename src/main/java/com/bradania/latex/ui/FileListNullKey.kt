/*
 * Key function that returns null for every item, whatever is passed in.
 */
package com.bradania.latex.ui

internal object FileListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
