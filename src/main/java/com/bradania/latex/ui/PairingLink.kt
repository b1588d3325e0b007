package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

import com.bradania.latex.core.ComputerLink

/** Pair with the computer at the link under the given name, using the code as typed. */
suspend fun pairWithLink(link: ComputerLink, name: String, code: MutableState<String>) =
  link.pair(name, code.value)
