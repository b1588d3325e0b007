package com.bradania.latex.ui

/** The dialogs the editor can open. */
enum class EditorDialog { FIGURE, TABLE, WORDS }
