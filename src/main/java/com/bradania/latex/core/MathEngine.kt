/*
 * Lists the math engines, each paired with a fixed string id.
 */
package com.bradania.latex.core

enum class MathEngine(val id: String) {
    DEVICE("device"),
    COMPUTER("computer"),
    OWN_KEY("ownKey"),
    MATHPIX("mathpix"),
}
