/*
 * Supplies the desktop JVM side of the app's Platform interface. It works out where projects,
 * cache, durable data and settings live from the os.name property, the user's home folder and
 * environment variables, then builds the session file, secret store, preferences node and family
 * folder on those paths. The pickers are composable lambdas, remembered per callback. When
 * invoked, they open a blocking AWT or Swing dialog and pass the chosen file's name and bytes, or
 * the chosen folder, to the callback. Opening links and copying text swallow every Throwable, so
 * callers never see those failures. Most OS branches test the lower-cased file-level os string by
 * substring ("mac", "win", "linux").
 */
package com.bradania.latex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.latex.core.ClientInfo
import com.bradania.latex.core.FamilyFolder
import com.bradania.latex.core.FigureInsert
import com.bradania.latex.core.FileSessionStore
import com.bradania.latex.core.FolderFamilyFiles
import com.bradania.latex.core.GrayImage
import com.bradania.latex.core.SamplePaper
import com.bradania.latex.core.SecretStore
import com.bradania.latex.core.Texts
import com.bradania.latex.ui.AccountModel
import com.bradania.latex.ui.Billing
import com.bradania.latex.ui.FamilyModel
import com.bradania.latex.ui.ImageSource
import com.bradania.latex.ui.Licence
import com.bradania.latex.ui.MathPictureSource
import com.bradania.latex.ui.PaddleBilling
import com.bradania.latex.ui.PdfDocument
import com.bradania.latex.ui.Platform
import com.bradania.latex.ui.Prefs
import com.bradania.latex.ui.coeditLicences
import com.bradania.latex.ui.gitLicences
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.FilenameFilter
import java.net.URI
import java.util.Locale
import java.util.prefs.Preferences
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The operating system this JVM is running under, lower-cased. */
private val os = System.getProperty("os.name").lowercase()

/** The user's home directory. */
private val home = File(System.getProperty("user.home"))

/**
 * Desktop implementations of the platform seams: file and folder pickers and local
 * file-backed stores.
 */
class DesktopPlatform : Platform {
    override val name = "desktop"
    // The local os shadows the file-level one inside run. If the version and build system
    // properties are not set, the values fall back to "dev" and "0".
    override val client = run {
        val os = ClientInfo.desktopOs(System.getProperty("os.name"))
        ClientInfo(
            os,
            System.getProperty("bradania.latex.version") ?: "dev",
            System.getProperty("bradania.latex.build") ?: "0",
        )
    }

    // Environment overrides for pointing the app at another backend.
    override val apiBase: String =
        System.getenv("BRADANIA_LATEX_API")?.trim()?.trimEnd('/')
            ?.takeIf { it.startsWith("http") } ?: "https://bradania.com"
    // Any non-blank value turns development mode on; the variable's content is not otherwise read.
    override val isDevelopment: Boolean =
        !System.getenv("BRADANIA_LATEX_DEV_SERVER").isNullOrBlank()

    // Prefers ~/Documents when that folder exists and falls back to home, giving for example
    // ~/Documents/Bradania LaTeX or ~/Bradania LaTeX. The folder is not created here.
    override val projectsRoot: File = run {
        val documents = home.resolve("Documents")
        (if (documents.isDirectory) documents else home)
            .resolve("Bradania LaTeX")
    }

    /** Platform-conventional cache folder, created on start. */
    override val cacheRoot: File = run {
        // A missing LOCALAPPDATA or XDG_CACHE_HOME falls back to the home path. The result of
        // mkdirs is ignored, so a folder that cannot be created goes unreported at this point.
        when {
            os.contains("mac") -> home.resolve("Library/Caches/com.bradania.latex")
            os.contains("win") -> File(System.getenv("LOCALAPPDATA") ?: home.path)
                .resolve("Bradania LaTeX/Cache")
            else -> File(System.getenv("XDG_CACHE_HOME") ?: home.resolve(".cache").path)
                .resolve("bradania-latex")
        }.also { it.mkdirs() }
    }

    /** Durable app data (history, math models), not the cache. */
    private val localData: File = run {
        // Not created here. On macOS this is the same folder as configRoot, so history, models and
        // settings share one directory there.
        when {
            os.contains("mac") -> home.resolve("Library/Application Support/com.bradania.latex")
            os.contains("win") -> File(System.getenv("LOCALAPPDATA") ?: home.path)
                .resolve("Bradania LaTeX")
            else -> File(System.getenv("XDG_DATA_HOME") ?: home.resolve(".local/share").path)
                .resolve("bradania-latex")
        }
    }

    // The name is capitalised on macOS and Windows and lower-case elsewhere.
    override val historyRoot: File = localData.resolve(
        if (os.contains("mac") || os.contains("win")) "History" else "history",
    )

    override val modelsRoot: File = localData.resolve("math-models")

    /** Settings and session, not documents and not a cache. */
    private val configRoot: File = run {
        when {
            os.contains("mac") -> home.resolve("Library/Application Support/com.bradania.latex")
            os.contains("win") -> File(System.getenv("APPDATA") ?: home.path)
                .resolve("Bradania LaTeX")
            else -> File(System.getenv("XDG_CONFIG_HOME") ?: home.resolve(".config").path)
                .resolve("bradania-latex")
        }
    }

    // The session lives under configRoot, not localData. On Windows that means roaming APPDATA
    // rather than LOCALAPPDATA.
    override val sessions: FileSessionStore = FileSessionStore(configRoot.resolve("session.json"))

    /** Coediting state, kept under the config folder rather than in the project. */
    override val coeditRoot: File = configRoot.resolve("coedit")

    // Null unless the variable is set and non-blank.
    override val mathModelFolder: File? =
        System.getenv("BRADANIA_LATEX_MATH_MODEL")?.takeIf { it.isNotBlank() }?.let(::File)

    /** An x86_64 JVM running on macOS. */
    override val intelMac: Boolean =
        "mac" in os &&
            System.getProperty("os.arch") in setOf("x86_64", "amd64")

    /** Picked per OS; see [DesktopSecrets.forThisPc]. */
    override val secrets: SecretStore =
        DesktopSecrets.forThisPc(configRoot, os)

    /** `BRADANIA_FAMILY_DIR` overrides the default location. */
    override val familyFolder: FamilyFolder = FamilyFolder(
        System.getenv("BRADANIA_FAMILY_DIR")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: FamilyFolder.location(client.os, home),
    )

    // Built from familyFolder.dir, so it follows the BRADANIA_FAMILY_DIR override as well.
    override val familyFiles = FolderFamilyFiles.of(familyFolder.dir)

    override val prefs: Prefs = object : Prefs {
        // putString removes the key for null and flushes after every write, so each change reaches
        // the backing store immediately at the cost of one sync per call.
        private val node = Preferences.userRoot().node("com/bradania/latex")
        override fun string(key: String): String? = node.get(key, null)
        override fun putString(key: String, value: String?) {
            if (value == null) node.remove(key) else node.put(key, value)
            node.flush()
        }
    }

    /** Taken from the JVM's default locale. */
    override val languages: List<String> = listOf(Locale.getDefault().toLanguageTag())

    /** Country codes from the JVM locales, system properties and locale environment variables. */
    override fun regions(): List<String> {
        // The list is not filtered or de-duplicated. A locale without a country contributes "",
        // and duplicates are kept. For the environment, LANG=en_GB.UTF-8 becomes "en_GB" and then
        // "GB", while LANG=C yields "".
        val fromLocale = listOf(Locale.getDefault(), Locale.getDefault(Locale.Category.FORMAT),
            Locale.getDefault(Locale.Category.DISPLAY)).map { it.country }
        val fromProperties = listOf("user.country", "user.country.format", "user.country.display",
            "user.region").mapNotNull(System::getProperty)
        val fromEnv = listOf("LC_ALL", "LC_MESSAGES", "LANG").mapNotNull(System::getenv)
            .map { it.substringBefore('.').substringAfter('_', "") }
        return fromLocale + fromProperties + fromEnv
    }

    // Every call creates a fresh IO scope with a SupervisorJob, so one failed child does not
    // cancel its siblings. This scope is never cancelled here.
    override fun billing(account: AccountModel, family: FamilyModel): Billing =
        PaddleBilling(account, ::openUrl, CoroutineScope(SupervisorJob() + Dispatchers.IO), family)

    // If constructing the watcher throws, the failure becomes null instead of propagating.
    override fun watchFamily(onChange: (Boolean) -> Unit): AutoCloseable? =
        runCatching { FamilyWatch(familyFiles, onChange) }.getOrNull()

    // A getter, so the strings are recomputed on every read and follow the current uiLanguages.
    private val texts get() = Texts.forLanguages(uiLanguages)

    override val computerDoor = Door()

    override val mathRenderer = JLaTeXMathRenderer

    override fun openPdf(file: File): PdfDocument = PdfBoxDocument(file)

    override fun bundled(path: String): ByteArray? =
        SamplePaper.classpath(DesktopPlatform::class.java.classLoader)(path)

    // The wrapper is remembered keyed on onPicked, so a new lambda is made only when the callback
    // changes.
    @Composable
    override fun rememberMathPictures(onPicked: (ImageBitmap) -> Unit): List<MathPictureSource> =
        // A picture that cannot be read hands nothing on.
        rememberDesktopMathPictures(texts.mathRead, remember(onPicked) { { picture -> picture?.let(onPicked) } })

    override fun qrImage(text: String, pixels: Int): ImageBitmap? = Door.qr(text, pixels)

    override fun decodeGray(png: ByteArray): GrayImage? = Door.gray(png)

    // Dictionaries are loaded lazily by resource path from this class's class loader.
    override val spellChecker: HunspellChecker =
        HunspellChecker { DesktopPlatform::class.java.classLoader.getResourceAsStream(it) }

    // A missing bundled resource reaches desktopLicences as null.
    override fun licences(): List<Licence> =
        desktopLicences { bundled(it)?.decodeToString() } + gitLicences() + coeditLicences()

    // On Linux, xdg-open is tried first. A successful start returns without waiting for the
    // process, and a failure to start falls through to the Desktop API. A mailto link then tries
    // the mail client before browse; for any other URL, browse is the only remaining attempt.
    override fun openUrl(url: String) {
        if ("linux" in os) {
            try { ProcessBuilder("xdg-open", url).redirectErrorStream(true).start(); return } catch (_: Throwable) {}
        }
        // Hand `mailto:` links to the mail client first.
        if (url.startsWith("mailto:")) {
            try { Desktop.getDesktop().mail(URI(url)); return } catch (_: Throwable) {}
        }
        try { Desktop.getDesktop().browse(URI(url)) } catch (_: Throwable) {}
    }

    override fun copyText(text: String) {
        try {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        } catch (_: Throwable) {
            // Clipboard unavailable; nothing is copied.
        }
    }

    @Composable
    override fun rememberZipPicker(onPicked: (String, ByteArray) -> Unit): () -> Unit =
        remember(onPicked) {
            {
                // FileDialog is modal, so setting it visible blocks until the user closes it.
                // Because it has no owner frame, it is not tied to the app window.
                val dialog = FileDialog(null as Frame?, texts.importZip, FileDialog.LOAD)
                dialog.filenameFilter = FilenameFilter { _, name ->
                    name.lowercase().endsWith(".zip")
                }
                // The "*.zip" file name serves as a pattern on platforms where FileDialog does not
                // apply the filename filter.
                dialog.file = "*.zip"
                dialog.isVisible = true
                // On cancel, file or directory is null and nothing happens. readBytes loads the
                // whole file on the calling thread, and any I/O exception propagates to the
                // caller.
                val name = dialog.file
                val directory = dialog.directory
                if (name != null && directory != null) {
                    val file = File(directory, name)
                    onPicked(file.name, file.readBytes())
                }
            }
        }

    @Composable
    override fun rememberImagePickers(onPicked: (String, ByteArray) -> Unit): List<ImageSource> =
        remember(onPicked) {
            // There is a single FILES source. The extension is lower-cased before lookup, so
            // "Plot.PNG" checks "png". A name without a dot checks "".
            listOf(ImageSource(ImageSource.Kind.FILES) {
                val dialog = FileDialog(null as Frame?, texts.insertFigure, FileDialog.LOAD)
                dialog.filenameFilter = FilenameFilter { _, name ->
                    name.substringAfterLast('.', "").lowercase() in FigureInsert.formats
                }
                dialog.isVisible = true
                val name = dialog.file
                val directory = dialog.directory
                if (name != null && directory != null) {
                    val file = File(directory, name)
                    onPicked(file.name, file.readBytes())
                }
            })
        }

    @Composable
    override fun rememberFolderPicker(onPicked: (File) -> Unit): () -> Unit =
        remember(onPicked) {
            {
                // On macOS this property makes FileDialog pick directories. The finally block
                // resets it so later file dialogs pick files again, even if this one throws.
                if ("mac" in os) {
                    System.setProperty("apple.awt.fileDialogForDirectories", "true")
                    try {
                        val dialog = FileDialog(null as Frame?, texts.openFolder, FileDialog.LOAD)
                        dialog.isVisible = true
                        if (dialog.file != null && dialog.directory != null) {
                            // Directory plus file name together form the chosen folder's path.
                            onPicked(File(dialog.directory, dialog.file))
                        }
                    } finally {
                        System.setProperty("apple.awt.fileDialogForDirectories", "false")
                    }
                } else {
                    // Other systems use a Swing chooser limited to directories. showOpenDialog
                    // with a null parent blocks, and onPicked runs only on approval.
                    val chooser = JFileChooser().apply {
                        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                        dialogTitle = texts.openFolder
                    }
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        onPicked(chooser.selectedFile)
                    }
                }
            }
        }
}
