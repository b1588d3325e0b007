package com.bradania.latex.ui

/** Inline settings with an optional back action. */
class SettingsInline(val onBack: (() -> Unit)?)
