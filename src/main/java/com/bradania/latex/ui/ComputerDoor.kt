package com.bradania.latex.ui

import androidx.compose.runtime.internal.StabilityInferred

import com.bradania.latex.core.ComputerHost

/** Opens this computer to other devices for a host, and closes it again. */
interface ComputerDoor {
  /** The computer's name. */
  val computerName: String
  /** The service name announced on the local network. */
  val serviceName: String
  /** Open the door for the host on the given port; `null` when it could not be opened. */
  fun open(host: ComputerHost, port: Int): Listening?
  /** Stop answering. */
  fun close()

  /**
   * What open returns on success: the address and port the door is answering on.
   */
  class Listening(val address: String, val port: Int)
}
