/*
 * Names secret strings so they can be read, stored and removed.
 */
package com.bradania.latex.core

interface SecretStore {
    fun get(name: String): String?
    fun put(name: String, value: String)
    fun remove(name: String)
}
