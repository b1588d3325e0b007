package com.bradania.latex.ui

/** A place an image can be taken from, with the action that opens it. */
class ImageSource(val kind: Kind, val pick: () -> Unit) {

    /**
     * This names the source, while opening it is left to pick.
     */
    enum class Kind {
        /** The photo picker. */
        PHOTOS,

        /** The system's document opener. */
        FILES,
    }
}
