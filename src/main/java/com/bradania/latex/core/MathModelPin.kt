package com.bradania.latex.core

/**
 * An immutable model pin: model id, runtime, manifest hash and total size.
 * Its files live in a folder named after the id under [BASE].
 */
data class MathModelPin(
    val id: String,
    val runtime: String,
    val manifestSha256: String,
    val bytes: Long,
) {
    /**
     * Ends with a slash so file names append directly to form a path inside the id folder.
     */
    val folderUrl: String
        get() = BASE + id + "/"

    companion object {
        /**
         * Must keep its trailing slash, or id fuses with the last segment.
         */
        const val BASE: String = "https://dl.models.example/latex/math/"

        /** Quantized ONNX export. */
        val ONNX = MathModelPin(
            id = "texteller2-onnx-int8-1",
            runtime = "onnx",
            manifestSha256 = "1ad0f2e29b3d0b04230847078e6201fc589dc89a2b9d3e7d1c6df2b631d7eedb",
            bytes = 325_800_000L,
        )
    }
}
