package com.bradania.latex.core

import kotlin.math.pow

/**
 * A pure RGB colour with hex parsing and the WCAG relative luminance.
 */
data class RGB(val r: Int, val g: Int, val b: Int) {
    val hex: String get() = "#%02X%02X%02X".format(r, g, b)

    /** Packed 0xAARRGGBB with full alpha. */
    val argb: Int get() = (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    /** WCAG 2.x relative luminance in 0..1 (0.2126·R + 0.7152·G + 0.0722·B on linearised RGB). */
    val relativeLuminance: Double
        get() = 0.2126 * linear(r) + 0.7152 * linear(g) + 0.0722 * linear(b)

    companion object {
        // Unlike the constructor, this clamps each channel into 0..255.
        fun of(r: Int, g: Int, b: Int) = RGB(r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))

        /** Parses `#RRGGBB` (case-insensitive, leading # required). Null on anything else. */
        fun hex(text: String): RGB? {
            val s = text.trim()
            if (s.length != 7 || s[0] != '#') return null
            val n = s.substring(1)
            if (!n.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
            // Six hex digits never exceed 0xFFFFFF, so they always fit in an Int. For example,
            // "#1A2B3C" gives r=26, g=43, b=60.
            val v = n.toInt(16)
            return RGB((v shr 16) and 0xFF, (v shr 8) and 0xFF, v and 0xFF)
        }
    }
}

private fun linear(i: Int): Double {
    val c = i / 255.0
    // This is the sRGB transfer curve: linear below 0.04045, gamma 2.4 above it.
    return if (c <= 0.04045) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
}
