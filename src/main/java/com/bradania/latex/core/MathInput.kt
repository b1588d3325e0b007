package com.bradania.latex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A recognition input: a raster image plus optional captured strokes, which
 * are empty by default.
 */
class MathInput(
    val kind: Kind,
    val image: GrayImage,
    val strokes: List<List<MathPoint>> = emptyList(),
) {
    /** What kind of input produced the crop: a photograph/scan or live drawing. */
    @Serializable
    enum class Kind(val id: String) {
        /**
         * SerialName and id hold the same string; changing one alone makes serialized names and id
         * lookups disagree.
         */
        @SerialName("image") IMAGE("image"),
        @SerialName("drawing") DRAWING("drawing"),
    }
}
