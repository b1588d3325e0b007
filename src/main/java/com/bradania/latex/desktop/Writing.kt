package com.bradania.latex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.bradania.latex.ui.Licence
import com.bradania.latex.ui.MathPictureSource
import java.awt.Color
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min

/**
 * The sources of a picture of handwritten or typed maths: a file dialog and the
 * clipboard. Each hands [onPicked] the picture, or null when it cannot be read;
 * cancelling the file dialog calls nothing.
 */
@Composable
fun rememberDesktopMathPictures(
    title: String,
    onPicked: (ImageBitmap?) -> Unit,
): List<MathPictureSource> {
    // Rebuilt only when the callback changes.
    return androidx.compose.runtime.remember(onPicked) {
        listOf(
            MathPictureSource(MathPictureSource.Kind.FILES) {
                val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
                // Match on the lowercased extension: "Scan.PNG" passes, while a name without a dot
                // gives "" and does not.
                dialog.setFilenameFilter { _, filename ->
                    filename.substringAfterLast('.', "").lowercase() in pictureFormats
                }
                // A load dialog is modal, so this blocks until the user picks or cancels.
                dialog.isVisible = true
                // Both are null after cancelling, so onPicked is not called.
                if (dialog.file != null && dialog.directory != null) {
                    // ImageIO.read gives null for a format it cannot decode; that and any
                    // exception reach onPicked as null.
                    val image =
                        runCatching { ImageIO.read(File(dialog.directory, dialog.file)) }
                            .getOrNull()
                    onPicked(image?.pictureBitmap())
                }
            },
            MathPictureSource(MathPictureSource.Kind.CLIPBOARD) {
                val image =
                    runCatching {
                            // Without an image on the clipboard getData throws, which becomes null
                            // here.
                            java.awt.Toolkit.getDefaultToolkit()
                                .systemClipboard
                                .getData(java.awt.datatransfer.DataFlavor.imageFlavor) as? Image
                        }
                        .getOrNull()
                onPicked(image?.pictureBitmap())
            },
        )
    }
}

private val pictureFormats = setOf("png", "jpg", "jpeg", "gif", "bmp")

// Scale a picture down to at most 3000 pixels on its longer side and draw it onto
// a white background, so that transparent regions come out white.
private fun Image.pictureBitmap(): ImageBitmap? {
    val sourceWidth = getWidth(null)
    val sourceHeight = getHeight(null)
    // getWidth and getHeight give -1 while the size is not yet known.
    if (sourceWidth <= 0 || sourceHeight <= 0) return null
    val limit = 3_000
    // 6000 by 4000 gives scale 0.5 and 3000 by 2000; smaller pictures keep scale 1 and are never
    // enlarged.
    val scale = min(1.0, limit.toDouble() / max(sourceWidth, sourceHeight))
    // Keeps a very thin side from rounding to zero: 9000 by 2 becomes 3000 by 1.
    val width = max(1, (sourceWidth * scale).toInt())
    val height = max(1, (sourceHeight * scale).toInt())
    // A greyscale picture is expanded to ARGB pixel by pixel before it is drawn.
    val decoded =
        if (this is BufferedImage && type == BufferedImage.TYPE_BYTE_GRAY) {
            // One sample per pixel; grey 0x80 becomes 0x808080 with alpha 0xFF, an opaque mid
            // grey.
            val gray = raster.getPixels(0, 0, sourceWidth, sourceHeight, null as IntArray?)
            BufferedImage(sourceWidth, sourceHeight, BufferedImage.TYPE_INT_ARGB).also {
                it.setRGB(
                    0,
                    0,
                    sourceWidth,
                    sourceHeight,
                    IntArray(gray.size) { i -> (gray[i] * 0x010101) or -0x1000000 },
                    0,
                    sourceWidth,
                )
            }
        } else this
    val output = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val graphics = output.createGraphics()
    graphics.setRenderingHint(
        RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR,
    )
    // The white fill goes first so drawn transparent pixels blend onto it.
    graphics.color = Color.WHITE
    graphics.fillRect(0, 0, width, height)
    graphics.drawImage(decoded, 0, 0, width, height, null)
    graphics.dispose()
    return output.toComposeImageBitmap()
}

// The third-party notices of the desktop build, each with the resources holding
// its texts; an entry for which Licence.of gives nothing is left out.
fun desktopLicences(read: (String) -> String?): List<Licence> {
    val pairs =
        listOf(
            "JLaTeXMath 1.0.7 (GPL-2.0-or-later with the linking exception)" to listOf("licences/jlatexmath.txt", "licences/gpl-2.0.txt"),
            "JLaTeXMath fonts (SIL OFL 1.1, Knuth, public domain)" to listOf("licences/jlatexmath-fonts.txt"),
            "Apache Lucene 9.12.3 (Apache-2.0)" to listOf("licences/lucene-notice.txt", "licences/lucene-license.txt"),
            "en_US Hunspell dictionary (SCOWL)" to listOf("dictionaries/en_US/README_en_US.txt"),
            "Apache PDFBox 3.0.8 (Apache-2.0)" to listOf("licences/pdfbox-notice.txt", "licences/pdfbox-license.txt"),
            "TexTeller 2.x model (Apache-2.0)" to listOf("licences/texteller.txt"),
            "ONNX Runtime 1.23.2 (MIT)" to listOf("licences/onnxruntime.txt", "ThirdPartyNotices.txt"),
            "JmDNS 3.6.1 (Apache-2.0)" to listOf("licences/apache-2.0.txt"),
            "ZXing core 3.5.3 (Apache-2.0)" to listOf("licences/apache-2.0.txt"),
        )
    return pairs.mapNotNull { (name, files) ->
        Licence.of(name, files, read)
    }
}
