package com.bradania.latex.ui

/** Forwards the change-marks toggle to [BradaniaModel.changeMarks]. */
internal class ChangeMarksHandler(
    private val receiver: BradaniaModel,
) : (Boolean) -> Unit {
    /**
     * Lets the model method serve where a (Boolean) -> Unit callback is expected.
     */
    override fun invoke(on: Boolean) = receiver.changeMarks(on)
}
