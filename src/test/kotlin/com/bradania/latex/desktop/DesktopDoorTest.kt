/*
 * Tests Door, the desktop's local HTTP endpoint for phones. A ComputerLink pairs with it by a
 * displayed code, sends a call that the host echoes back, and is refused once the door closes. A
 * second test renders a pairing offer as a QR image, turns the PNG back into gray pixels with
 * Door.gray and decodes it with ZXing. The door is opened on loopback and closed after every test.
 */
package com.bradania.latex.desktop

import androidx.compose.ui.graphics.toAwtImage
import com.bradania.latex.core.ComputerClient
import com.bradania.latex.core.ComputerError
import com.bradania.latex.core.ComputerHost
import com.bradania.latex.core.ComputerLink
import com.bradania.latex.core.ComputerOffer
import com.bradania.latex.core.ComputerPairingStore
import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.core.PairedDevices
import com.bradania.latex.core.UrlConnectionHttp
import com.bradania.latex.core.ai.MemorySecrets
import com.bradania.latex.core.ai.MemorySettings
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class DesktopDoorTest {

    /** The door on loopback: whether or not mDNS can start there, it must serve. */
    private val door = Door { InetAddress.getLoopbackAddress() }
    private val devices = PairedDevices(MemorySecrets())
    /**
     * The host's handler returns each request unchanged, so a call's reply equals its body. The
     * host's name supplier gives Desk.
     */
    private val host = ComputerHost(devices, { "Desk" }, { _, _, request -> request })

    @AfterTest
    fun close() = door.close()

    @Test
    fun `a phone pairs with the door by its code over HTTP and a closed door answers no more`() = runBlocking<Unit> {
        // Port 0 lets the system pick a free port. The result gives the address and port the phone
        // connects to.
        val at = assertNotNull(door.open(host, 0))
        val base = ComputerProtocol.baseUrl(at.address, at.port)
        val store = ComputerPairingStore(MemorySettings(), MemorySecrets())
        // The phone keeps its pairing state in memory and always resolves the computer to base.
        val phone = ComputerLink(store, ComputerClient(), { ComputerClient.Identity(store.getDeviceId(), "Phone") }, { base })

        // Pairing needs an open window, and showDigits gives the code that the phone then submits.
        devices.openWindow()
        val code = devices.showDigits()!!.code
        assertEquals("Desk", phone.pair(door.serviceName, code).computerName)
        assertEquals(listOf("Phone"), devices.all().map { it.name })
        // A paired call goes through the door and back, sealed both ways.
        assertEquals("{\"x\":1}", phone.send("latex-fix", 1, "{\"x\":1}".encodeToByteArray()).decodeToString())

        // A body past the protocol's limit is refused before the host reads it.
        val big = UrlConnectionHttp().send("POST", "$base/call", emptyMap(), ByteArray(ComputerProtocol.MAX_BODY_BYTES.toInt() + 1))
        // A raw POST one byte over MAX_BODY_BYTES gets HTTP 413, with no pairing or sealing
        // involved.
        assertEquals(413, big.status)

        door.close()
        // After close, the same paired link can no longer reach the door and throws ComputerError.
        assertFailsWith<ComputerError> { phone.send("latex-fix", 1, "{}".encodeToByteArray()) }
    }

    @Test
    fun `the pairing QR code reads back through the gray decoder`() {
        // The offer carries 32 bytes, the service name, a port and the loopback address. It is
        // encoded to the string that goes into the QR code.
        val offer = ComputerOffer(ByteArray(32) { it.toByte() }, door.serviceName, 41234, listOf(InetAddress.getLoopbackAddress().hostAddress)).encode()
        val png = ByteArrayOutputStream().also { ImageIO.write(assertNotNull(Door.qr(offer, 240)).toAwtImage(), "png", it) }
        // Door.gray gives luminance pixels with their dimensions, and the 240 given to qr comes
        // back as the image width.
        val gray = assertNotNull(Door.gray(png.toByteArray()))
        assertEquals(240, gray.width)

        // The whole frame is handed to ZXing as the crop, not mirrored.
        val light = PlanarYUVLuminanceSource(gray.pixels, gray.width, gray.height, 0, 0, gray.width, gray.height, false)
        assertEquals(offer, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(light))).text)
        // Bytes that are not an image give null instead of throwing.
        assertNull(Door.gray("not a picture".encodeToByteArray()))
    }
}
