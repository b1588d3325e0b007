package com.bradania.latex.ui

// Key selector that gives no key for any item.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored; the result is null for every input.
     */
    override fun invoke(it: Any?): Nothing? = null
}
