package com.bradania.latex.core.ai

import com.bradania.latex.core.AIFix
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.ComputerClient
import com.bradania.latex.core.ComputerError
import com.bradania.latex.core.ComputerHost
import com.bradania.latex.core.ComputerLink
import com.bradania.latex.core.ComputerOffer
import com.bradania.latex.core.ComputerPairingStore
import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.core.FixHostJob
import com.bradania.latex.core.Http
import com.bradania.latex.core.HttpResponse
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.PairedDevices
import com.bradania.latex.core.UrlConnectionHttp
import com.sun.net.httpserver.HttpServer
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ComputerPairingTest {

    /** The computer: its paired devices, and a host whose fix job answers through a stand-in model. */
    private val devices = PairedDevices(MemorySecrets())
    private val engine = OwnKeyEndpoint(OwnKeyProvider.Dialect.OPEN_AI, "http://localhost:11434/v1", "qwen", null, "Local")
    private val host = ComputerHost(devices, { "Desk" }, { service, _, request ->
        if (service != FixHostJob.SERVICE) null
        else FixHostJob.encode(FixHostJob.handle(FixHostJob.decodeRequest(request), engine) { _, ask ->
            // Answers in the language the phone asked for, about the question it sent.
            if ("BCP 47 tag is uk." in ask.system && "1\t\$x^2" in ask.user) "Close the formula." else "?"
        })
    })
    private val server: HttpServer = loopbackServer { ex ->
        val reply = runBlocking { host.handle(ex.requestMethod, ex.requestURI.path, ex.requestBody.readBytes()) }
        ex.reply(reply.status, if (reply.status == 200) reply.body.toString().encodeToByteArray() else ByteArray(0))
    }
    private val base = ComputerProtocol.baseUrl(loopback, server.address.port)
    private val serviceName = ComputerProtocol.serviceName("Desk")

    /** What the phone last sent to `/call`, to be sent again. */
    private var lastCall: ByteArray? = null
    private val recording = object : Http {
        val http = UrlConnectionHttp()
        override suspend fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse {
            if (url.endsWith("/call")) lastCall = body
            return http.send(method, url, headers, body)
        }
    }

    /** The phone's side: its own stores and a link that resolves the service to the loopback door. */
    private fun phone(): ComputerLink {
        val store = ComputerPairingStore(MemorySettings(), MemorySecrets())
        return ComputerLink(store, ComputerClient(recording, recording), { ComputerClient.Identity(store.getDeviceId(), "Phone") }, { base })
    }

    private val question = AIFix.request(
        CompileIssue("main.tex", 1, "Missing \$ inserted."), listOf("main.tex"), { "\$x^2" }, null, null, null, "uk",
    )

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `a device pairs by the six-digit code and makes a sealed fix call and a replay is refused`() = runBlocking<Unit> {
        val link = phone()
        devices.openWindow()
        val window = devices.showDigits()!!
        assertEquals(6, window.code.length)

        val pairing = link.pair(serviceName, window.code.chunked(3).joinToString(" "))
        assertEquals("Desk", pairing.computerName)
        assertTrue(pairing.offers(ComputerProtocol.FIX) && pairing.offers(ComputerProtocol.MATH))
        assertEquals(listOf("Phone"), devices.all().map { it.name })
        assertNull(devices.activeWindow())

        val reply = FixHostJob.ask(question) { link.send(FixHostJob.SERVICE, 1, it) }
        assertEquals("Close the formula.", reply.text)
        assertEquals("Local · qwen", reply.via)

        // The same sealed request sent again is refused without a word.
        val replayed = UrlConnectionHttp().send("POST", "$base/call", mapOf("Content-Type" to "application/json"), lastCall)
        assertEquals(503, replayed.status)
        assertEquals(0, replayed.body.size)
        // A fresh call still goes through.
        assertEquals(reply.text, FixHostJob.ask(question) { link.send(FixHostJob.SERVICE, 1, it) }.text)
    }

    @Test
    fun `a device pairs by the QR offer and closed windows and wrong codes are refused`() = runBlocking<Unit> {
        // No window: the door advertises no salt, so a code has nothing to open.
        assertFailsWith<ComputerError.WindowClosed> { phone().pair(serviceName, "123456") }

        // Five wrong codes close the window.
        val window = devices.openWindow().let { devices.showDigits()!! }
        val wrong = ((window.code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        repeat(PairedDevices.MAX_WRONG_CODES) {
            assertFailsWith<ComputerError.CodeRejected> { phone().pair(serviceName, wrong) }
        }
        assertTrue(devices.closedByWrongCodes())
        assertFailsWith<ComputerError.WindowClosed> { phone().pair(serviceName, window.code) }

        // The QR text carries the window's key; read back, it pairs without a code.
        val offered = devices.openWindow()
        val text = ComputerOffer(offered.offerKey, serviceName, server.address.port, listOf(loopback)).encode()
        val offer = ComputerOffer.decode(text)!!
        assertEquals(listOf(base), offer.bases)
        val link = phone()
        assertEquals("Desk", link.pair(offer).computerName)
        assertEquals("Close the formula.", FixHostJob.ask(question) { link.send(FixHostJob.SERVICE, 1, it) }.text)

        // Not our code, or a key of the wrong size.
        assertNull(ComputerOffer.decode("https://example.com/pair?v=1"))
        assertNull(ComputerOffer.decode(text.replace("v=1", "v=2")))
        assertNull(ComputerOffer.decode(ComputerOffer(ByteArray(16), serviceName, 80, emptyList()).encode()))

        // A paired device that is forgotten can no longer call.
        devices.forget(devices.all().single().id)
        assertFailsWith<ComputerError.Refused> { FixHostJob.ask(question) { link.send(FixHostJob.SERVICE, 1, it) } }
    }
}
