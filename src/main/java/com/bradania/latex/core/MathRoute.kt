package com.bradania.latex.core

/**
 * The engine that reads one maths input; [engine] is null when nothing here can read it.
 */
class MathRoute(val engine: MathEngine?) {

    /**
     * What could read maths right now: [mathpix] and [computer] say what the plan allows,
     * [computerOnline] whether the paired computer takes maths jobs, [own] whether an own-key
     * endpoint reads them, [mainland] whether the mainland rules apply and [runtime] whether this
     * device runs the on-device model.
     */
    class Available(
        val mathpix: Boolean,
        val computer: Boolean,
        val computerOnline: Boolean,
        val own: Boolean,
        val mainland: Boolean,
        val runtime: Boolean,
    )

    companion object {
        /**
         * The route for an input of kind [need]: the engine the user chose ([preference]) when it
         * can take the input, otherwise Mathpix where it is switched on, paid for and not on the
         * mainland, otherwise none.
         */
        fun choose(need: MathInput.Kind, preference: AIEngine, available: Available): MathRoute {
            val chosen = when (preference) {
                // The on-device model reads pictures only, as in MathHostJob.handle.
                AIEngine.THIS_DEVICE ->
                    MathEngine.DEVICE.takeIf { available.runtime && need == MathInput.Kind.IMAGE }
                AIEngine.OWN_COMPUTER ->
                    MathEngine.COMPUTER.takeIf { available.computer && available.computerOnline }
                AIEngine.OWN_KEY -> MathEngine.OWN_KEY.takeIf { available.own }
            }
            val mathpix = MathEngine.MATHPIX.takeIf {
                MathpixHook.ENABLED && available.mathpix && !available.mainland
            }
            return MathRoute(chosen ?: mathpix)
        }
    }
}
