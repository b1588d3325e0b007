package com.bradania.latex.core

import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Turn a captured grey image into the raster the model reads:
 *
 * 1. decide the polarity from the FOUR CORNER PIXELS and flip the image when
 *    the background is dark, so the result is always dark ink on light paper;
 * 2. TRIM the background margin with a fixed difference threshold;
 * 3. FIT the trimmed formula to an aspect-preserving size of at most [SIDE];
 * 4. standardise the resized pixels into the model input on demand.
 */
object FormulaImage {

    /** The model canvas edge, in cells. */
    const val SIDE: Int = 448

    // Normalisation applied to the grey levels fed to the model.
    private const val MEAN: Double = 0.9545467
    private const val STD: Double = 0.15394445

    // How far from the background a pixel must sit, in grey levels, to count as
    // formula ink rather than margin.
    private const val THRESHOLD: Int = 15

    /** Normalise polarity, trim the margin and resize to the model's frame. */
    fun prepare(image: GrayImage): Prepared {
        var gray = image
        var bg = background(gray)
        // A background level of 127 or below counts as dark, so only those images get flipped.
        val inverted = bg < 128
        if (inverted) {
            val source = gray.pixels
            gray = GrayImage(gray.width, gray.height, ByteArray(source.size) { i ->
                (255 - (source[i].toInt() and 0xff)).toByte()
            })
            // Flip the background level too, so trim measures distance on the same scale as the
            // flipped pixels.
            bg = 255 - bg
        }
        // Blank is thrown when no pixel differs from the background by more than THRESHOLD.
        val box = trim(gray, bg) ?: throw Problem.Blank()
        val formula = gray.cropped(box)
        val (w, h) = targetSize(formula.width, formula.height)
        return Prepared(inverted, box, resized(formula, w, h))
    }

    /** The most frequent of the four corner levels; the first corner wins ties. */
    internal fun background(g: GrayImage): Int {
        val corners = listOf(
            g.get(0, 0),
            g.get(g.width - 1, 0),
            g.get(0, g.height - 1),
            g.get(g.width - 1, g.height - 1),
        )
        var best = corners[0]
        // Only a strictly higher count replaces the leader, so with corners 10, 200, 10, 200 the
        // result is 10.
        var count = 0
        for (c in corners) {
            val n = corners.count { it == c }
            if (n > count) {
                best = c
                count = n
            }
        }
        return best
    }

    /** The bounding box of every pixel further than [THRESHOLD] from [bg], or null if none. */
    internal fun trim(g: GrayImage, bg: Int): PixelRect? {
        var x0 = g.width
        var y0 = g.height
        var x1 = -1
        var y1 = -1
        for (y in 0 until g.height) {
            for (x in 0 until g.width) {
                if (abs(g.get(x, y) - bg) > THRESHOLD) {
                    x0 = minOf(x0, x)
                    x1 = maxOf(x1, x)
                    y0 = minOf(y0, y)
                    // Rows are scanned in increasing order, so the last row with ink is the bottom
                    // edge.
                    y1 = y
                }
            }
        }
        // x1 stays -1 only when no ink was found; the +1 makes the inclusive bounds into a width
        // and height.
        return if (x1 < 0) null else PixelRect(x0, y0, x1 - x0 + 1, y1 - y0 + 1)
    }

    /** Polarity decision, trim rectangle and resized formula together. */
    class Prepared(
        /** The source had a dark background and was flipped to dark ink on light. */
        val inverted: Boolean,
        /** The content rectangle inside the polarity-normalised source. */
        val trim: PixelRect,
        /** The trimmed content resized to its aspect-preserving fit inside [SIDE]². */
        val resized: GrayImage,
    ) {
        /** The standardised model input: a [SIDE]² row-major grid, with the
         *  resized formula in its top-left corner and zeros elsewhere. */
        val pixels: FloatArray by lazy {
            // Cells outside the resized formula stay 0.0, which is the standardised value of grey
            // level about 243.4.
            val out = FloatArray(SIDE * SIDE)
            for (y in 0 until resized.height) {
                for (x in 0 until resized.width) {
                    // A grey level of 255 becomes about 0.295, and a level of 0 becomes about
                    // -6.20.
                    out[y * SIDE + x] = ((resized.get(x, y) / 255.0 - MEAN) / STD).toFloat()
                }
            }
            out
        }

        /** Hex SHA-256 of the resized grey bytes. */
        val digest: String get() = MessageDigest.getInstance("SHA-256").digest(resized.pixels).hex()
    }

    /** Why a raster could not be prepared. */
    sealed class Problem(message: String) : Exception(message) {
        class Blank : Problem("nothing to read")
    }

    /**
     * The aspect-preserving fit inside the [SIDE]² canvas: the short side is
     * [SIDE]−1 while the long side stays within [SIDE], otherwise the long side
     * takes [SIDE] and the short side scales by it.
     */
    internal fun targetSize(w: Int, h: Int): Pair<Int, Int> {
        val short = minOf(w, h)
        val long = maxOf(w, h)
        var newShort = SIDE - 1
        // For 100×50, the long side comes out at 894, which exceeds SIDE, so the result is
        // 448×224. A square input gives 447×447. short must be at least 1.
        var newLong = ((SIDE - 1).toDouble() * long / short).toInt()
        if (newLong > SIDE) {
            newShort = (SIDE.toDouble() * newShort / newLong).toInt()
            newLong = SIDE
        }
        // When w <= h, the width is the short side.
        return if (w <= h) newShort to newLong else newLong to newShort
    }

    /** Aspect-preserving downscale so the long side is at most [longSide]; it
     *  never upscales. */
    fun fitting(image: GrayImage, longSide: Int): GrayImage {
        val long = maxOf(image.width, image.height)
        // The same instance is returned, not a resized copy.
        if (long <= longSide) return image
        val scale = longSide.toDouble() / long
        return resized(
            image,
            maxOf(1, (image.width * scale).toInt()),
            maxOf(1, (image.height * scale).toInt()),
        )
    }

    /** Separable Catmull-Rom resample (Keys a = -0.5), horizontal pass first. */
    fun resized(image: GrayImage, nw: Int, nh: Int): GrayImage {
        // The grey levels of the current pass.
        var values: Any = image.pixels
        var cols = image.width

        fun tapsAlong(n: Int, outputSize: Int): List<Pair<Int, DoubleArray>> {
            val scale = n.toDouble() / outputSize
            // When downscaling, the kernel is stretched by the scale, so each output pixel
            // averages over the whole source span it covers.
            val support = 2.0 * maxOf(scale, 1.0)
            return (0 until outputSize).map { i ->
                val center = (i + 0.5) * scale
                val start = maxOf((center - support + 0.5).toInt(), 0)
                val end = minOf((center + support + 0.5).toInt(), n)
                // The argument is the distance from the source pixel centre (start+k+0.5) to the
                // sample centre, in output-pixel units.
                val raw = DoubleArray(end - start) { k -> catmullRom((start + k - center + 0.5) / maxOf(scale, 1.0)) }
                val sum = raw.sum()
                // An all-zero window passes through unnormalised.
                val taps = if (sum == 0.0) raw else DoubleArray(raw.size) { raw[it] / sum }
                start to taps
            }
        }

        fun get(array: Any, at: Int): Double =
            if (array is ByteArray) (array[at].toInt() and 0xff).toDouble()
            else (array as DoubleArray)[at]

        if (nw != image.width) {
            // Horizontal pass: rows → rows of the new width.
            val rows = image.height
            val taps = tapsAlong(image.width, nw)
            val next = ByteArray(nw * rows)
            for (y in 0 until rows) {
                // Rows use the original stride, because this pass always reads the untouched
                // source bytes.
                val at = y * image.width
                for (x in 0 until nw) {
                    var sum = 0.0
                    val (start, weights) = taps[x]
                    for (k in weights.indices) sum += get(values, at + start + k) * weights[k]
                    // The horizontal result is rounded to bytes before the vertical pass reads it.
                    next[y * nw + x] = sum.roundAndClipByte()
                }
            }
            values = next
            cols = nw
        }

        if (nh != image.height) {
            // Vertical pass: columns → columns of the new height.
            val taps = tapsAlong(image.height, nh)
            // cols is nw after a horizontal pass, otherwise the source width.
            val next = DoubleArray(cols * nh)
            for (y in 0 until nh) {
                val (start, weights) = taps[y]
                for (x in 0 until cols) {
                    var sum = 0.0
                    for (k in weights.indices) sum += get(values, (start + k) * cols + x) * weights[k]
                    next[y * cols + x] = sum
                }
            }
            values = ByteArray(next.size) { next[it].roundAndClipByte() }
        }

        // Both passes leave a ByteArray, and when no pass runs the source array itself is used.
        return GrayImage(nw, nh, values as ByteArray)
    }

    private fun catmullRom(d: Double): Double {
        val a = -0.5
        val x = abs(d)
        return when {
            x < 1.0 -> ((a + 2) * x - (a + 3)) * x * x + 1
            x < 2.0 -> (((x - 5) * x + 8) * x - 4) * a
            else -> 0.0
        }
    }

    /** Round half UP, then clip — `floor(x + 0.5)` clipped to 0..255. */
    private fun Double.roundAndClipByte(): Byte {
        // Ties round upward: 2.5 becomes 3 and -0.5 becomes 0.
        val rounded = kotlin.math.floor(this + 0.5)
        return min(255.0, max(0.0, rounded)).toInt().toByte()
    }
}
