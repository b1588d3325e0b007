/*
 * Holds an inbox item's id, optional edition and text.
 */
package com.bradania.latex.core

class InboxEntry(val id: String, val edition: String?, val text: String)
