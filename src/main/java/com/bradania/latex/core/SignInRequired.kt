/*
 * An exception with the fixed message "sign in required" and nothing else.
 */
package com.bradania.latex.core

class SignInRequired : Exception("sign in required")
