package com.bradania.latex.core

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The document page's surface colour, as opposed to [PDFPageLook] deciding how its ink looks.
 *
 * Offers white, sepia, green and grey paper ([PRESETS]) as well as custom colours. Any custom colour
 * is lightened to [MINIMUM_LUMINANCE] before it is used, so the ink keeps contrasting.
 */
class PageColor private constructor(
    val kind: Kind,
    private val color: RGB,
) {
    val rgb: RGB
        get() = color
    val isCustom: Boolean
        get() = kind == Kind.CUSTOM

    enum class Kind(val word: String, val rgb: RGB?) {
        PAPER("paper", RGB(255, 255, 255)),
        SEPIA("sepia", RGB(244, 236, 216)),
        GREEN("green", RGB(207, 227, 214)),
        GRAY("gray", RGB(228, 228, 228)),
        CUSTOM("custom", null),
    }

    val word: String
        get() = kind.word

    /** The stored form: empty for plain paper, a preset word, or, for a custom colour, its hex. */
    val stored: String
        get() =
            when (kind) {
                Kind.PAPER -> ""
                Kind.CUSTOM -> color.hex
                else -> kind.word
            }

    /** The colour the page is tinted with; null for plain paper. */
    val tint: RGB?
        get() = if (kind == Kind.PAPER) null else color

    /** A slightly darker shade of the page colour for the area around the page; null for plain paper. */
    val surround: RGB?
        get() = if (kind == Kind.PAPER) null else RGB.of(dark(color.r), dark(color.g), dark(color.b))

    /**
     * For example, the sepia red channel 244 * 0.94 = 229.36 rounds to 229.
     */
    private fun dark(v: Int): Int = (v * SURROUND_FACTOR).roundToInt()

    override fun equals(other: Any?): Boolean = other is PageColor && other.kind == kind && other.color == color

    override fun hashCode(): Int = kind.hashCode() * 31 + color.hashCode()

    override fun toString(): String = "PageColor(${stored.ifEmpty { "paper" }})"

    companion object {
        // Lowest relative luminance a page colour may have.
        const val MINIMUM_LUMINANCE = 0.5

        // How much darker the surround is than the page colour, per channel.
        const val SURROUND_FACTOR = 0.94

        // The four presets; custom is open-ended and has no entry.
        val PAPER = PageColor(Kind.PAPER, Kind.PAPER.rgb!!)
        val SEPIA = PageColor(Kind.SEPIA, Kind.SEPIA.rgb!!)
        val GREEN = PageColor(Kind.GREEN, Kind.GREEN.rgb!!)
        val GRAY = PageColor(Kind.GRAY, Kind.GRAY.rgb!!)
        val PRESETS = listOf(PAPER, SEPIA, GREEN, GRAY)

        /** A preset by word (case-insensitive), or the custom colour named by its hex; anything else is
         * plain paper. */
        fun stored(stored: String?): PageColor {
            val raw = (stored ?: "").trim()
            if (raw.isEmpty()) return PAPER
            // PAPER is skipped because its stored form is the empty string, not its word; matching
            // lowercases the input.
            PRESETS.firstOrNull { it.kind != Kind.PAPER && it.kind.word == raw.lowercase() }?.let { return it }
            // A hex goes through of, so it is lightened and may turn back into a preset.
            RGB.hex(raw)?.let { return of(it) }
            return PAPER
        }

        /** The open-ended choice: a custom colour is lightened to [MINIMUM_LUMINANCE] before it is held,
         * and a custom colour that lands on a preset IS that preset. */
        fun of(rgb: RGB): PageColor {
            val readable = readable(rgb)
            // For example, a custom white becomes PAPER and is stored as "".
            return PRESETS.firstOrNull { it.color == readable } ?: PageColor(Kind.CUSTOM, readable)
        }

        /**
         * The colour to actually draw: [rgb] itself when its relative luminance reaches
         * [MINIMUM_LUMINANCE], otherwise the least blend of it towards white that does, found by a
         * 24-step bisection.
         */
        fun readable(rgb: RGB): RGB {
            if (rgb.relativeLuminance >= MINIMUM_LUMINANCE) return rgb
            var lo = 0.0
            var hi = 1.0
            // Twenty-four halvings narrow the blend to within 2^-24, far finer than one channel
            // step of 1/255.
            repeat(24) {
                val mid = (lo + hi) / 2
                // hi always meets the minimum, since hi = 1 is white, and lo never does.
                if (mixed(rgb, mid).relativeLuminance >= MINIMUM_LUMINANCE) hi = mid else lo = mid
            }
            // Returning hi rather than the midpoint guarantees the result reaches
            // MINIMUM_LUMINANCE.
            return mixed(rgb, hi)
        }

        private fun mixed(
            rgb: RGB,
            t: Double,
        ): RGB {
            // ceil rounds up so a blend is never darker than t asks for. For example, v = 100 and
            // t = 0.5 gives 177.5, which becomes 178.
            fun lift(v: Int): Int = ceil(v + (255 - v) * t).toInt()
            return RGB.of(lift(rgb.r), lift(rgb.g), lift(rgb.b))
        }
    }
}
