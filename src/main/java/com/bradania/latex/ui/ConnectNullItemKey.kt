package com.bradania.latex.ui

// Key selector that gives no key for any item.
object ConnectNullItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored; the result is null for every input.
     */
    override fun invoke(item: Any?): Nothing? = null
}
