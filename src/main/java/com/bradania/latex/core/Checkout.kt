package com.bradania.latex.core

/**
 * How a checkout session resolves, platform-neutrally: the page to open and,
 * when there is one, the transaction id it carries.
 */
class Checkout(val url: String, val transactionId: String?)
