/*
 * Opens a PDF through the platform, turning any thrown failure into null.
 */
package com.bradania.latex.ui

import java.io.File

internal suspend fun openPdfDocument(
    platform: Platform,
    file: File,
): PdfDocument? = runCatching { platform.openPdf(file) }.getOrNull()
