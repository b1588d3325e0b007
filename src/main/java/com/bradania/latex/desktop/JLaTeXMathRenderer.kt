package com.bradania.latex.desktop

import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import com.bradania.latex.ui.MathRenderer
import java.awt.Color
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.swing.JLabel
import org.scilab.forge.jlatexmath.TeXConstants
import org.scilab.forge.jlatexmath.TeXFormula

/**
 * LaTeX formula image via org.scilab.forge:jlatexmath — Java2D, no native/platform dependency.
 *
 * Formulas that fail to parse or render yield `null`; the composable then shows `failed` instead.
 *
 * Rendered images are remembered so the TeX pass runs once per formula/size/colour, not per frame.
 */
object JLaTeXMathRenderer : MathRenderer {

    /**
     * Any exception from parsing or painting becomes null rather than propagating to the
     * composable.
     */
    fun render(latex: String, display: Boolean, sizePx: Float, color: Color): BufferedImage? =
        runCatching {
            val icon = TeXFormula(latex).TeXIconBuilder()
                .setStyle(if (display) TeXConstants.STYLE_DISPLAY else TeXConstants.STYLE_TEXT)
                .setSize(sizePx)
                .build()
            // Adds 2 px of padding on each side, which is included in iconWidth and iconHeight.
            icon.setInsets(Insets(2, 2, 2, 2))
            icon.setForeground(color)
            // BufferedImage rejects zero width or height, so an icon with no extent still gets a
            // 1×1 image.
            val img = BufferedImage(icon.iconWidth.coerceAtLeast(1), icon.iconHeight.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            // paintIcon needs a Component, and a throwaway JLabel serves. The colour comes from
            // the icon's foreground.
            icon.paintIcon(JLabel(), g, 0, 0)
            g.dispose()
            img
        }.getOrNull()

    // `remember` key includes color so the cached image is redrawn after a theme switch.
    @Composable
    override fun Formula(latex: String, display: Boolean, modifier: Modifier, failed: @Composable () -> Unit) {
        // Density is part of the cache key, so moving to a screen with a different scale
        // re-renders.
        val density = LocalDensity.current.density
        val color = MaterialTheme.colorScheme.onSurface.toArgb()
        val bitmap = remember(latex, display, density, color) {
            // The size is in device pixels: at density 2 the formula renders at 34 px. The alpha
            // of the theme colour is kept.
            render(latex, display, sizePx = 17f * density, color = Color(color, true))?.toComposeImageBitmap()
        }
        if (bitmap == null) failed() else Image(
            bitmap = bitmap,
            contentDescription = latex,
            modifier = modifier,
            contentScale = ContentScale.Inside,   // safety-net cap only; icons are sized in device px
        )
    }
}
