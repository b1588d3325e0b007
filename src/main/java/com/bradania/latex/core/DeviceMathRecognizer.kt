package com.bradania.latex.core

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The device provider: **TexTeller, running fully locally** on an ONNX model.
 *
 * ### Thread safety
 * The ONNX engine is stateful: two overlapping recognitions on the same model must not
 * run at once. Access is therefore serialized with a mutex, and the inference work runs
 * on [Dispatchers.Default].
 */
class DeviceMathRecognizer(
    /** Model folder containing the ONNX models and the vocabulary. */
    private val folder: File,
) : MathRecognizer, AutoCloseable {

    /**
     * The output is never more than one candidate, because cleanup is capped at one.
     */
    override val engine: MathEngine = MathEngine.DEVICE

    // Inference jobs are queued, not interleaved.
    private val lock = Mutex()

    /**
     * The engine is built on **first use**, not in `init`, so creating the recognizer
     * never loads the model.
     */
    private var model: TexTellerOnnx? = null

    override suspend fun recognize(input: MathInput): List<String> =
        withContext(Dispatchers.Default) {
            // The image is prepared before taking the lock; a blank image yields no
            // candidates. Only touching the model happens while the lock is held.
            val pixels = try {
                FormulaImage.prepare(input.image)
            } catch (_: FormulaImage.Problem.Blank) {
                // This returns before the lock, so a blank image never loads the model.
                return@withContext emptyList()
            }
            lock.withLock {
                // The model is created while the lock is held, so concurrent first calls build
                // only one model.
                val engine = model ?: TexTellerOnnx(folder).also { model = it }
                val result = engine.read(pixels)
                // A runaway read is not a formula: return nothing.
                if (result.runaway) {
                    emptyList()
                } else {
                    val raw = engine.vocabulary.text(result.tokens)
                    // Clean up the raw decoded text into a single candidate.
                    FormulaText.candidates(listOf(raw), limit = 1)
                }
            }
        }

    override fun close() = runBlocking {
        lock.withLock {
            model?.close()
            // Clearing the field means a later recognize builds a fresh model instead of using the
            // closed one.
            model = null
        }
    }
}
