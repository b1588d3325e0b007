/*
 * Adapts AppModel.changeLanguage into an (AppLanguage?) -> Unit callback; a null language is
 * forwarded as is.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.AppLanguage

/** Switches the UI language. */
internal class LanguageChange(private val model: AppModel) : (AppLanguage?) -> Unit {
    override fun invoke(language: AppLanguage?) = model.changeLanguage(language)
}
