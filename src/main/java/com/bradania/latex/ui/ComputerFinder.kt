package com.bradania.latex.ui

/** Finds computers offering themselves on the local network. */
interface ComputerFinder {
  /** Report the service names found, again on every change; stop browsing when the handle closes. */
  fun browse(onChange: (List<String>) -> Unit): AutoCloseable
  /** The service's address, or `null` when it does not resolve. */
  suspend fun resolve(serviceName: String): String?
}
