/*
 * Returns null for every item, for places that take a nullable per-item function.
 */
package com.bradania.latex.ui

object SearchNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
