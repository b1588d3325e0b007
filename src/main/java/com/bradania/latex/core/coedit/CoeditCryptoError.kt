package com.bradania.latex.core.coedit

import androidx.compose.runtime.internal.StabilityInferred

/** A failed open — deliberately one generic case, so a caller cannot tell
 *  which step rejected the bytes. */
@StabilityInferred(parameters = 0)
class CoeditCryptoError : Exception("invalid")
