/*
 * Reads a prepared formula image by running an ONNX encoder once and then a merged decoder one
 * token at a time through GreedyDecoder. Each decoder step takes the previous step's present
 * key/value tensors as its past inputs. Decoder cache entries are replaced after every step.
 * Encoder cache entries are taken only from the first step. Results that own cached tensors stay
 * open until nothing references them, and read is synchronized so calls on one instance run one at
 * a time.
 */
package com.bradania.latex.core

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * TexTeller formula model: one encoder and one merged decoder, with the decoder's
 * key/value cache carried explicitly from one step to the next.
 */
class TexTellerOnnx(folder: File) : AutoCloseable {

    private val env = OrtEnvironment.getEnvironment()
    private val options = OrtSession.SessionOptions().apply {
        setIntraOpNumThreads(4)
        setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
    }
    private val encoder = env.createSession(folder.resolve("encoder_model.onnx").path, options)
    private val decoder = env.createSession(folder.resolve("decoder_model_merged.onnx").path, options)

    val vocabulary: FormulaVocabulary =
        FormulaVocabulary.fromJson(folder.resolve("vocab.json").readText())

    /**
     * One decoder input name ends with ".decoder.key" per layer, so twelve such names give twelve
     * layers.
     */
    private val layers = decoder.inputNames.count { it.endsWith(".decoder.key") }

    @Synchronized
    fun read(prepared: FormulaImage.Prepared): GreedyDecoder.Outcome {
        val size = FormulaImage.SIDE.toLong()
        val pixels = OnnxTensor.createTensor(env, FloatBuffer.wrap(prepared.pixels), longArrayOf(1, 1, size, size))

        pixels.use { input ->
            encoder.run(mapOf("pixel_values" to input)).use { encoded ->
                val hidden = encoded[0] as OnnxTensor
                // This past tensor has a zero-length third dimension, and the same tensor fills
                // every cache slot before the first step.
                val empty = OnnxTensor.createTensor(
                    env, FloatBuffer.allocate(0), longArrayOf(1, 16, 0, 64),
                )
                // The first step passes false and every later step passes true, chosen by whether
                // first is still null.
                val useCache = OnnxTensor.createTensor(env, booleanArrayOf(false))
                val reuseCache = OnnxTensor.createTensor(env, booleanArrayOf(true))

                val cache = HashMap<String, OnnxTensor>()
                for (layer in 0 until layers) {
                    for (owner in listOf("decoder", "encoder")) {
                        for (part in listOf("key", "value")) cache["past_key_values.$layer.$owner.$part"] = empty
                    }
                }

                // first keeps the first step's Result open because its encoder cache tensors are
                // reused by every later step, while last holds the newest other result.
                var first: OrtSession.Result? = null
                var last: OrtSession.Result? = null

                return try {
                    GreedyDecoder.decode(TexTeller.START, TexTeller.END, TexTeller.MAXIMUM_TOKENS) { token, _ ->
                        val idTensor = OnnxTensor.createTensor(
                            env, LongBuffer.wrap(longArrayOf(token.toLong())), longArrayOf(1, 1),
                        )
                        // The token tensor is closed as soon as run returns.
                        val result = idTensor.use {
                            decoder.run(cache + mapOf(
                                "input_ids" to it,
                                "encoder_hidden_states" to hidden,
                                "use_cache_branch" to if (first == null) useCache else reuseCache,
                            ))
                        }
                        for (layer in 0 until layers) {
                            for (part in listOf("key", "value")) {
                                cache["past_key_values.$layer.decoder.$part"] =
                                    result["present.$layer.decoder.$part"].get() as OnnxTensor
                                // The encoder cache is only produced by the first step and kept afterwards.
                                if (first == null) cache["past_key_values.$layer.encoder.$part"] =
                                    result["present.$layer.encoder.$part"].get() as OnnxTensor
                            }
                        }
                        val logits = (result["logits"].get() as OnnxTensor).floatBuffer
                        // The new tensors are already in cache, so the previous non-first result
                        // is no longer referenced and can be closed.
                        if (first == null) first = result else last?.close()
                        if (result !== first) last = result
                        argmax(logits)
                    }
                } finally {
                    // Cache tensors belong to the results, so only the results and the three
                    // tensors made here are closed.
                    last?.close()
                    first?.close()
                    listOf(empty, useCache, reuseCache).forEach { it.close() }
                }
            }
        }
    }

    private fun argmax(values: FloatBuffer): Int {
        var best = 0
        // The comparison is strict, so ties keep the lowest index, and an empty buffer returns 0.
        for (index in 0 until values.limit()) if (values[index] > values[best]) best = index
        return best
    }

    override fun close() {
        decoder.close(); encoder.close(); options.close()
    }
}
