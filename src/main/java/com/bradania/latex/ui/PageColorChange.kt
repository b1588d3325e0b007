/*
 * Adapts AppSettings.changePageColor into a (PageColor) -> Unit callback that forwards each colour
 * unchanged.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.PageColor

/** Sets the page colour. */
internal class PageColorChange(private val settings: AppSettings) : (PageColor) -> Unit {
    override fun invoke(color: PageColor) = settings.changePageColor(color)
}
