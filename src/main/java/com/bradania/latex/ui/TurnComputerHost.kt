package com.bradania.latex.ui

/** The toggle that turns this computer's host on or off. */
class TurnComputerHost(private val model: ComputerHostModel) : (Boolean) -> Unit {
  /**
   * Lets the host model serve wherever a (Boolean) -> Unit callback is expected.
   */
  override fun invoke(on: Boolean) = model.turn(on)
}
