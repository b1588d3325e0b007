package com.bradania.latex.core.coedit


/** A failed open — deliberately one generic case, so a caller cannot tell
 *  which step rejected the bytes. */
class CoeditCryptoError : Exception("invalid")
