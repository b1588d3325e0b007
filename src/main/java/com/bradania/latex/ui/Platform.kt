package com.bradania.latex.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap

import com.bradania.family.FamilyEdition
import com.bradania.family.FamilyProduct
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.ClientInfo
import com.bradania.latex.core.FamilyFiles
import com.bradania.latex.core.FamilyFolder
import com.bradania.latex.core.GrayImage
import com.bradania.latex.core.BradaniaApps
import com.bradania.latex.core.SecretStore
import com.bradania.latex.core.SessionStore

import java.io.File
import java.time.Instant
import java.util.Locale

/** What the shared UI needs to know about the host: where files live, how
 * to open links and PDFs, and which platform services it may call. */
interface Platform {
    /**
     * Also the default for [deviceName], so a host that only sets this names the device with it
     * too.
     */
    val name: String
    /**
     * Every host must supply this, because the interface gives it no default.
     */
    val client: ClientInfo
    /**
     * The server base every host shares unless it overrides this getter. Being a getter, it is
     * evaluated on each read rather than stored.
     */
    val apiBase: String get() = "https://api.example"

    /** Where the app's server sessions are kept. */
    val sessions: SessionStore

    /** The root folder projects live in. */
    val projectsRoot: File

    /** The root folder recompile caches live in. */
    val cacheRoot: File

    /** The root folder project histories live in. */
    val historyRoot: File

    /** The root folder for live co-editing session files. */
    val coeditRoot: File

    /** This machine's settings. */
    val prefs: Prefs

    /** Where the account's token goes. */
    val secrets: SecretStore

    /** True when running a development build. */
    val isDevelopment: Boolean

    /** True for a direct download rather than a store build. */
    val sideload: Boolean get() = false

    /** The BCP-47 tags of the languages this device speaks, most preferred
     * first. */
    val languages: List<String>

    /** The language the user picked for the app's UI, stored in [prefs].
     * `null` follows the system. */
    var appLanguage: AppLanguage?
        get() = prefs.string(APP_LANGUAGE)?.let(AppLanguage::of)
        set(value) = prefs.putString(APP_LANGUAGE, value?.id)

    /** [languages] re-ordered for the app's own UI, preferring [appLanguage]. */
    val uiLanguages: List<String> get() = AppLanguage.preferring(appLanguage, languages)

    /** Opens [file] as a PDF document, or null. */
    fun openPdf(file: File): PdfDocument?

    /** Hand an external URL to the system browser. */
    fun openUrl(url: String)

    /** Put `text` on the system clipboard. */
    fun copyText(text: String)

    /** This device's payment connector for the [account] and its [family]. */
    fun billing(account: AccountModel, family: FamilyModel): Billing

    /** This device's view of the family folder, or null where there isn't one. */
    val familyFolder: FamilyFolder? get() = null

    /** The file transfers behind a family, or null where there are none. */
    val familyFiles: FamilyFiles? get() = null

    /** Watch the family for changes, reported through [onChange]. Returns a
     * handle to stop watching, or null where this device cannot watch. */
    fun watchFamily(onChange: (Boolean) -> Unit): AutoCloseable? = null

    /** A file shipped inside the app, by its path, or null where this device
     * carries none. */
    fun bundled(path: String): ByteArray? = null

    /** The other apps of the family, as listed by the family folder, LaTeX
     * excluded. Empty where there is no family folder or reading it fails. */
    fun bradaniaApps(): List<String> = familyFolder
        ?.let { runCatching { it.otherApps(FamilyEdition.LATEX.id) }.getOrNull() }
        .orEmpty()

    /** Whether the family folder on this device carries [product]'s app file.
     * Always false where this device keeps no family folder. */
    fun hasBradaniaApp(product: FamilyProduct): Boolean =
        familyFolder?.appFile(product.id)?.isFile == true

    /** Launches another app by its package name, and false where that is not
     * possible. */
    fun launchApp(packageName: String): Boolean = false

    /** Opens the store page of [packageName]. */
    fun openPlayPage(packageName: String) = openUrl(BradaniaApps.playUrl(packageName))

    /** True where purchases go through Google Play. */
    val sellsThroughPlay: Boolean get() = false

    /** When the app was installed on this device, or null where unknown. */
    val installedAt: Instant? get() = null

    /** A launcher for picking a zip file; [onPicked] receives its name and
     * bytes. Composable, must be called from a composable function. */
    @Composable fun rememberZipPicker(onPicked: (name: String, bytes: ByteArray) -> Unit): () -> Unit

    /** A launcher for picking a folder on this device, or null where no such
     * picker is offered. Composable, must be called from a composable
     * function. */
    @Composable fun rememberFolderPicker(onPicked: (java.io.File) -> Unit): (() -> Unit)?

    /** Launchers for picking an image as a LaTeX project image. Each supplies
     * a `(filename, bytes)`. None by default. Composables, must be called from
     * a composable function. */
    @Composable fun rememberImagePickers(onPicked: (filename: String, bytes: ByteArray) -> Unit): List<ImageSource> = emptyList()

    /** Launchers for picking a picture for math recognition. None by default.
     * Composable, must be called from a composable function. */
    @Composable fun rememberMathPictures(onPicked: (ImageBitmap) -> Unit): List<MathPictureSource> = emptyList()

    /** The folder math model files live in on this device; inside
     * [cacheRoot] by default. */
    val modelsRoot: File get() = File(cacheRoot, "math-models")

    /** The folder the local math model files live in, or null where there is
     * none. */
    val mathModelFolder: File? get() = null

    /** True on an Intel Mac. */
    val intelMac: Boolean get() = false

    /** True where a math model runs here in the app; by default everywhere
     * but on an Intel Mac. */
    val mathOnDevice: Boolean get() = !intelMac

    /** Renders LaTeX math to a picture, or null where no renderer is
     * available. */
    val mathRenderer: MathRenderer? get() = null

    /** The spell checker, or null where none is available. */
    val spellChecker: SpellChecker? get() = null

    /** The licences this build ships with. */
    fun licences(): List<Licence> = emptyList()

    /** Country codes for this machine's region: the default locale's first,
     * then the one the OS formats numbers by. */
    fun regions(): List<String> = listOf(Locale.getDefault().country,
        Locale.getDefault(Locale.Category.FORMAT).country)

    /** Whether this is a store build. */
    val storeBuild: Boolean get() = false

    /** The device's own name as shown to the user; [name] by default. */
    val deviceName: String get() = name

    /** The OS name, version and architecture, as far as the JVM reports
     * them. */
    val systemDescription: String
        get() = listOf("os.name", "os.version", "os.arch")
            .mapNotNull { System.getProperty(it) }.joinToString(" ")

    /** Whether the app language is chosen in the OS's settings rather than in
     * the app. */
    val languageInSystemSettings: Boolean get() = false

    /** The platform's way of discovering a peer computer, or null where there
     * is none. */
    val computerFinder: ComputerFinder? get() = null

    /** A launcher for scanning a pairing code with the camera, or null where
     * scanning isn't available. Composable. */
    @Composable
    fun rememberPairingScanner(onScanned: (PairingScan) -> Unit): (() -> Unit)? = null

    /** The platform's door for pairing with another computer, or null where
     * there is none. */
    val computerDoor: ComputerDoor? get() = null

    /** Renders [text] as a QR code, [pixels] to a side. Null where the
     * platform has no renderer wired in. */
    fun qrImage(text: String, pixels: Int): ImageBitmap? = null

    /** Decodes [png], one image file's bytes, as grayscale, or null where the
     * platform cannot. */
    fun decodeGray(png: ByteArray): GrayImage? = null
}
