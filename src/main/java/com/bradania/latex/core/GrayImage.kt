/*
 * Holds an 8-bit grayscale raster stored row by row, one byte per pixel, and can build one from
 * ARGB pixels, crop it and encode it as a PNG. fromArgb composites each pixel over white and keeps
 * its weighted luma. png writes each row behind a zero filter byte, deflates the result and wraps
 * it in signature, IHDR, IDAT and IEND chunks. Equality and hashing compare the dimensions and
 * pixel contents.
 */
package com.bradania.latex.core

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * A graymap: a byte a pixel, whose value is its gray.
 */
class GrayImage(val width: Int, val height: Int, val pixels: ByteArray) {
    init {
        require(width > 0 && height > 0 && pixels.size == width * height) {
            "a gray image's size and pixels disagree"
        }
    }

    /**
     * Masking with 0xFF turns the signed byte into 0..255.
     */
    operator fun get(x: Int, y: Int): Int = pixels[y * width + x].toInt() and 0xFF

    /** The image inside a rectangle, clamped to the image's bounds. */
    fun cropped(rect: PixelRect): GrayImage {
        val x0 = rect.x.coerceIn(0, width - 1)
        val y0 = rect.y.coerceIn(0, height - 1)
        // Clamping keeps at least one pixel inside the image, e.g. width 10 with rect.x 8 and
        // width 5 gives x0 8 and w 2.
        val w = rect.width.coerceAtLeast(1).coerceAtMost(width - x0)
        val h = rect.height.coerceAtLeast(1).coerceAtMost(height - y0)
        val out = ByteArray(w * h)
        for (y in 0 until h) {
            System.arraycopy(pixels, (y0 + y) * width + x0, out, y * w, w)
        }
        return GrayImage(w, h, out)
    }

    /**
     * The image as an 8-bit gray PNG.
     */
    fun png(): ByteArray {
        val raw = ByteArrayOutputStream(height * (width + 1))
        for (y in 0 until height) {
            // Each PNG scanline must begin with a filter byte; 0 means the row's bytes follow
            // unchanged.
            raw.write(0) // filter
            raw.write(pixels, y * width, width)
        }
        val deflater = Deflater()
        deflater.setInput(raw.toByteArray())
        deflater.finish()
        val idat = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        // Deflated output can exceed the buffer, so it is drained until the stream reports
        // finished.
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer))
        }
        deflater.end()

        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val name = type.toByteArray(Charsets.US_ASCII)
            // Length and CRC are big-endian, the ByteBuffer default, and the CRC covers the type
            // and data but not the length.
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(name)
            out.write(data)
            val crc = CRC32()
            crc.update(name)
            crc.update(data)
            out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        chunk(
            "IHDR",
            ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put(8) // bit depth: 8
                .put(0) // color type: 0 gray
                .put(0).put(0).put(0) // compression, filter, interlace: none
                .array()
        )
        chunk("IDAT", idat.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    override fun equals(other: Any?): Boolean =
        other is GrayImage && other.width == width && other.height == height && other.pixels.contentEquals(pixels)

    override fun hashCode(): Int = 31 * (31 * width + height) + pixels.contentHashCode()

    companion object {
        /** From ARGB pixels, composited over white, as their luma. */
        fun fromArgb(width: Int, height: Int, argb: IntArray): GrayImage {
            val out = ByteArray(width * height)
            for (i in out.indices) {
                val p = argb[i]
                // ushr keeps alpha in 0..255 even when the sign bit is set.
                val a = p ushr 24
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                // Over white.
                val fr = if (a < 255) (r * a + 255 * (255 - a) + 127) / 255 else r
                val fg = if (a < 255) (g * a + 255 * (255 - a) + 127) / 255 else g
                val fb = if (a < 255) (b * a + 255 * (255 - a) + 127) / 255 else b
                // Weights sum to 1000 and +500 rounds, so white stays 255.
                out[i] = ((299 * fr + 587 * fg + 114 * fb + 500) / 1000).toByte()
            }
            return GrayImage(width, height, out)
        }
    }
}
