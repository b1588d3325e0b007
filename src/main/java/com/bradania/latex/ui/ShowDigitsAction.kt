/*
 * Adapts the host model's showDigits call into a plain no-argument function value.
 */
package com.bradania.latex.ui

class ShowDigitsAction(private val model: ComputerHostModel) : () -> Unit {
  override fun invoke() = model.showDigits()
}
