@file:JvmName("PlatformKt")

package com.bradania.latex.ui

/** The key [Platform.appLanguage] keeps its pick under, in [Prefs]. */
internal const val APP_LANGUAGE: String = "appLanguage"
