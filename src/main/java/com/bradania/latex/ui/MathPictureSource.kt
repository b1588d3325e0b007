package com.bradania.latex.ui

/**
 * One way of getting a picture to recognize: the [kind] of source and the
 * action that picks from it.
 */
class MathPictureSource(val kind: Kind, val pick: () -> Unit) {
    /**
     * pick returns nothing, so the chosen picture must arrive elsewhere.
     */
    enum class Kind { CAMERA, PHOTOS, FILES, CLIPBOARD }
}
