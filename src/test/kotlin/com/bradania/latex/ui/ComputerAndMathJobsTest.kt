package com.bradania.latex.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.ComputerClient
import com.bradania.latex.core.ComputerError
import com.bradania.latex.core.ComputerLink
import com.bradania.latex.core.ComputerOffer
import com.bradania.latex.core.ComputerPairingStore
import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.core.FormulaInsertion
import com.bradania.latex.core.GrayImage
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathHostJob
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.PixelRect
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Project
import com.bradania.latex.core.ai.MemorySecrets
import com.bradania.latex.core.ai.MemorySettings
import com.bradania.latex.core.ai.loopbackServer
import com.bradania.latex.core.ai.reply
import com.bradania.latex.core.ai.root
import com.bradania.latex.desktop.Door
import com.bradania.latex.stubs.AccountApi
import com.bradania.latex.stubs.ai.OwnKeyAIStandIn
import com.bradania.latex.stubs.CompileTokens
import com.sun.net.httpserver.HttpServer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Hosting for the user's other device and maths from a picture, through ComputerHostModel with
 * the desktop Door on loopback and through MathReader as the maths reader dialog drives it. The
 * maths reader's own-key model is the AI stand-in of stubs/; the computer's is a loopback server in
 * the test answering the OpenAI chat-completions shape with two readings.
 */
class ComputerAndMathJobsTest {
    @TempDir lateinit var home: File

    private val account = AccountApi(emptyList(), CompileTokens()).start()
    private val stops = mutableListOf<() -> Unit>({ account.stop() })

    /** The sizes of the pictures the vision model was sent, in order. */
    private val seen = CopyOnWriteArrayList<Pair<Int, Int>>()

    /** A vision model reading every picture as a fraction, with a plainer second reading. */
    private val vision: HttpServer by lazy {
        loopbackServer { exchange ->
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            val parts = body["messages"]!!.jsonArray.last().jsonObject["content"]!!.jsonArray
            val url = parts.map { it.jsonObject }.first { it["type"]!!.jsonPrimitive.content == "image_url" }
                .getValue("image_url").jsonObject.getValue("url").jsonPrimitive.content
            val png = Base64.getDecoder().decode(url.substringAfter("data:image/png;base64,"))
            val picture = ImageIO.read(ByteArrayInputStream(png))
            seen += picture.width to picture.height
            val answer = buildJsonObject {
                put("choices", Json.parseToJsonElement(
                    """[{"message":{"role":"assistant","content":"1. \\frac{a}{b}\n2. a/b"},"finish_reason":"stop"}]""",
                ))
            }
            exchange.reply(200, answer.toString().encodeToByteArray())
        }.also { server -> stops += { server.stop(0) } }
    }

    @AfterEach
    fun stop() = stops.forEach { it() }

    /**
     * The desktop's door on loopback, its QR codes and gray decoder, and [finder] for reaching a
     * paired computer; the rest from the model tests' platform.
     */
    private class DoorPlatform(
        base: AppModelTestPlatform,
        override val computerFinder: ComputerFinder? = null,
    ) : Platform by base {
        override val computerDoor: ComputerDoor = Door { InetAddress.getLoopbackAddress() }
        override fun qrImage(text: String, pixels: Int) = Door.qr(text, pixels)
        override fun decodeGray(png: ByteArray) = Door.gray(png)
    }

    private fun model(name: String, finder: ComputerFinder? = null): AppModel =
        AppModel(DoorPlatform(AppModelTestPlatform(File(home, name), account.url), finder), checkUpdates = false)
            .also { m -> stops += { m.computerHost?.stop() } }

    /** Points [model]'s AI at the vision model (or [root]) as an OpenAI-compatible server, consented to. */
    private fun ownKey(model: AppModel, root: String = vision.root, name: String = "vision-test") {
        val settings = model.ai.settings
        settings.engine = AIEngine.OWN_KEY
        settings.providerId = OwnKeyProvider.CUSTOM.id
        settings.setTypedUrl("$root/v1", OwnKeyProvider.CUSTOM)
        settings.setModel(name, OwnKeyProvider.CUSTOM)
        settings.recordConsent(assertNotNull(settings.endpoint(OwnKeyProvider.CUSTOM)).host)
        model.ai.changed()
    }

    /** "a/b" written in black on white, as a picture opened from a file would be. */
    private fun picture(): BufferedImage = BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB).apply {
        val g = createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, width, height)
        g.color = Color.BLACK
        g.stroke = BasicStroke(4f)
        g.drawLine(140, 90, 160, 60)
        g.drawLine(190, 80, 210, 120)
        g.drawLine(230, 140, 260, 70)
        g.dispose()
    }

    private fun gray(image: BufferedImage): GrayImage =
        GrayImage.fromArgb(image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width))

    /** The host on [computer] turned on, listening at its door's base. */
    private fun listening(computer: AppModel): Pair<ComputerHostModel, String> {
        val host = assertNotNull(computer.computerHost)
        host.turn(true)
        eventually { host.status is ComputerHostModel.Status.Listening }
        val at = host.status as ComputerHostModel.Status.Listening
        return host to ComputerProtocol.baseUrl(at.address, at.port)
    }

    /** The pairing window opened and its digits shown, as the host section's buttons do. */
    private fun shownDigits(host: ComputerHostModel): String {
        host.openWindow()
        host.showDigits()
        eventually { host.window?.digitsShown == true }
        return host.window!!.code
    }

    @Test
    fun `the host is turned on, a device pairs by the shown digits, its maths call is answered and it is forgotten`() = runBlocking<Unit> {
        val computer = model("computer")
        ownKey(computer)
        val (host, base) = listening(computer)
        // The computer answers maths with its own-key model only where that is on the local network.
        assertEquals("OpenAI-compatible · vision-test", host.local?.displayName)

        // The window's QR code carries the door's offer.
        host.openWindow()
        val offer = assertNotNull(ComputerOffer.decode(assertNotNull(host.offer)))
        assertEquals(computer.computerHost!!.status, ComputerHostModel.Status.Listening(offer.addresses.single(), offer.port))
        assertNotNull(computer.platform.qrImage(host.offer!!, 640))
        val code = shownDigits(host)
        assertEquals(6, code.length)

        val store = ComputerPairingStore(MemorySettings(), MemorySecrets())
        val phone = ComputerLink(store, ComputerClient(), { ComputerClient.Identity(store.getDeviceId(), "Phone") }, { base })
        assertFailsWith<ComputerError.CodeRejected> { phone.pair(computer.platform.computerDoor!!.serviceName, if (code == "000000") "111111" else "000000") }
        phone.pair(computer.platform.computerDoor!!.serviceName, code)
        // Pairing closes the window and lists the device.
        eventually { host.paired.map { it.name } == listOf("Phone") }
        assertNull(host.window)

        val reader = MathHostJob.Client { phone.send("latex-math", 1, it) }
        val found = reader.recognize(MathInput(MathInput.Kind.IMAGE, gray(picture())))
        assertEquals(listOf("\\frac{a}{b}", "a/b"), found)
        assertEquals(listOf(400 to 200), seen)

        // A forgotten device is refused, and a host turned off answers no more.
        host.forget(host.paired.single())
        eventually { host.paired.isEmpty() }
        assertFailsWith<ComputerError> { reader.recognize(MathInput(MathInput.Kind.IMAGE, gray(picture()))) }
        host.turn(false)
        assertEquals(ComputerHostModel.Status.Off, host.status)
        assertEquals(1, seen.size)
    }

    @Test
    fun `five wrong codes close the pairing window the host shows`() = runBlocking<Unit> {
        val computer = model("computer")
        val (host, base) = listening(computer)
        val code = shownDigits(host)
        val service = computer.platform.computerDoor!!.serviceName
        val store = ComputerPairingStore(MemorySettings(), MemorySecrets())
        val phone = ComputerLink(store, ComputerClient(), { ComputerClient.Identity(store.getDeviceId(), "Phone") }, { base })
        repeat(5) { assertFailsWith<ComputerError.CodeRejected> { phone.pair(service, if (code == "000000") "111111" else "000000") } }

        // The dialog dismisses itself once the shown window is gone; the right digits are refused too.
        assertNull(host.window)
        assertFailsWith<ComputerError> { phone.pair(service, code) }
    }

    @Test
    fun `a framed picture is read through the own key and the chosen reading goes in at the cursor`() = runBlocking<Unit> {
        val model = model("desk")
        val standIn = OwnKeyAIStandIn().start().also { s -> stops += { s.stop() } }
        ownKey(model, standIn.url, standIn.models.first())
        assertEquals(MathEngine.OWN_KEY, model.math.route(MathInput.Kind.IMAGE).engine)

        // The frame starts round the whole picture; its top-left corner is dragged in and the
        // bottom-right one past the edge, where it stops.
        val bitmap = picture().toComposeImageBitmap()
        var crop = PixelRect(0, 0, bitmap.width, bitmap.height)
        crop = moved(crop, 0, Offset(120f, 40f), bitmap.width, bitmap.height)
        crop = moved(crop, 2, Offset(500f, -30f), bitmap.width, bitmap.height)
        assertEquals(PixelRect(120, 40, 280, 130), crop)
        // Moved whole, the frame stays inside the picture.
        assertEquals(PixelRect(120, 70, 280, 130), moved(crop, -1, Offset(60f, 90f), bitmap.width, bitmap.height))

        val found = assertNotNull(readFormula(model.math, MathInput(MathInput.Kind.IMAGE, bitmap.grayCrop(crop))))
        assertTrue(found.single().startsWith("\\text{ink }"), found.toString())

        val folder = File(home, "paper").apply { mkdirs() }
        val text = "\\documentclass{article}\n\\begin{document}\nThe ratio \n\n\\end{document}\n"
        folder.resolve("main.tex").writeText(text)
        val session = ProjectSession(Project(folder), model.platform.cacheRoot, this, model.texts, model.history)
        // On a blank line the chosen reading stands as an equation of its own.
        val blank = text.indexOf("\n\n") + 1
        session.edit(TextFieldValue(text, TextRange(blank)))
        insertFormula(session, "a/b", FormulaInsertion.mode(session.editor.text, blank))
        assertTrue("\n\\begin{equation}\n  a/b\n\\end{equation}\n" in session.editor.text, session.editor.text)
        // After words it goes inline, and inside maths bare.
        val after = session.editor.text.indexOf("ratio ") + "ratio ".length
        session.edit(TextFieldValue(session.editor.text, TextRange(after)))
        insertFormula(session, found[0], FormulaInsertion.mode(session.editor.text, after))
        assertTrue("The ratio \$${found[0]}\$" in session.editor.text)
        val inside = session.editor.text.indexOf("a/b")
        session.edit(TextFieldValue(session.editor.text, TextRange(inside)))
        insertFormula(session, "x", FormulaInsertion.mode(session.editor.text, inside))
        assertTrue("  xa/b\n" in session.editor.text)
        session.save()
    }

    @Test
    fun `the paired computer reads a drawing only on Plus`() = runBlocking<Unit> {
        val computer = model("computer")
        ownKey(computer)
        val (host, base) = listening(computer)
        val service = computer.platform.computerDoor!!.serviceName
        val finder = object : ComputerFinder {
            override fun browse(onChange: (List<String>) -> Unit) = AutoCloseable {}.also { onChange(listOf(service)) }
            override suspend fun resolve(serviceName: String) = base.takeIf { serviceName == service }
        }
        val phone = model("phone", finder)
        val link = assertNotNull(phone.ai.computer)
        link.pair(service, shownDigits(host))
        phone.ai.changed()
        phone.ai.settings.engine = AIEngine.OWN_COMPUTER
        val drawing = assertNotNull(
            drawnFormula(listOf(listOf(Offset(20f, 60f), Offset(60f, 20f)), listOf(Offset(80f, 40f))), androidx.compose.ui.unit.IntSize(120, 80), 6f),
        )
        // The stroke and the dot are inked; the rest of the pad is white.
        assertTrue(drawing.image.pixels.count { (it.toInt() and 0xFF) < 128 } > 40)
        assertEquals(2, drawing.strokes.size)

        // Free, nothing reads through the computer.
        assertEquals(Plan.FREE, phone.account.plan)
        assertNull(phone.math.route(MathInput.Kind.DRAWING).engine)
        assertNull(readFormula(phone.math, drawing))

        val until = Instant.now().plus(30, ChronoUnit.DAYS).toString()
        account.grant("pia@example.org", buildJsonObject { putJsonObject("plus") { put("active", true); put("until", until) } })
        phone.account.requestCode("pia@example.org", "en")
        phone.account.signIn("pia@example.org", account.codeFor("pia@example.org")!!)
        assertEquals(Plan.PLUS, phone.account.plan)
        assertEquals(MathEngine.COMPUTER, phone.math.route(MathInput.Kind.DRAWING).engine)
        assertEquals(listOf("\\frac{a}{b}", "a/b"), readFormula(phone.math, drawing))
        assertEquals(listOf(120 to 80), seen)
    }
}
