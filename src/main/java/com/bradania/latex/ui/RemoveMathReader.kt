package com.bradania.latex.ui

/** Calls [MathReader.remove] on [reader]. */
class RemoveMathReader(private val reader: MathReader) : () -> Unit {
    /**
     * As a () -> Unit, this fits wherever a plain callback is expected.
     */
    override fun invoke() = reader.remove()
}
