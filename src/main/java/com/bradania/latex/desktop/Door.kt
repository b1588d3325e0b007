package com.bradania.latex.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.bradania.latex.core.ComputerHost
import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.core.GrayImage
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.ui.ComputerDoor
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.BindException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * The desktop's door for paired devices: [ComputerHost] served over the JDK HTTP server under
 * [ComputerProtocol.API_ROOT], and announced on the local network by mDNS as
 * [ComputerProtocol.SERVICE_TYPE].
 *
 * The server listens on one address only, the one [address] picks: by default this computer's
 * address on the local network, so the door is never opened on a public one.
 */
class Door(
    private val address: () -> InetAddress? = ::localNetworkAddress,
) : ComputerDoor {

    /** The host name without its domain; `COMPUTERNAME` on Windows. */
    override val computerName: String by lazy {
        System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
            ?: runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }.getOrDefault("")
    }

    override val serviceName: String get() = ComputerProtocol.serviceName(computerName)

    private var server: HttpServer? = null
    private var workers: ExecutorService? = null
    private var mdns: JmDNS? = null

    /**
     * Listens on [port], or on any free port when that one is taken, and announces the door. The
     * door serves whether or not the announcement could be made: a device can still pair by the QR
     * code, which carries the address. Null when this computer has no local network address.
     */
    @Synchronized
    override fun open(host: ComputerHost, port: Int): ComputerDoor.Listening? {
        close()
        val at = address() ?: return null
        val opened = try {
            HttpServer.create(InetSocketAddress(at, port), 0)
        } catch (e: BindException) {
            // The port saved from last time is taken now.
            if (port == 0) throw e
            HttpServer.create(InetSocketAddress(at, 0), 0)
        }
        // Each exchange gets its own thread: a call can run for minutes, and must not hold up a
        // pairing or another device's call.
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "bradania-door").apply { isDaemon = true } }
        opened.executor = pool
        opened.createContext(ComputerProtocol.API_ROOT) { exchange -> exchange.use { serve(host, it) } }
        opened.start()
        server = opened
        workers = pool
        val listening = opened.address.port
        mdns = runCatching {
            JmDNS.create(at, computerName.ifBlank { "bradania-latex" }).also {
                it.registerService(
                    ServiceInfo.create("${ComputerProtocol.SERVICE_TYPE}.local.", serviceName, listening, ""),
                )
            }
        }.getOrNull()
        return ComputerDoor.Listening(at.hostAddress, listening)
    }

    /**
     * Stops the server at once, cutting off calls still running. Withdrawing the announcement
     * takes JmDNS seconds, so it finishes behind the caller, who may be quitting the app.
     */
    @Synchronized
    override fun close() {
        mdns?.let { dns ->
            thread(isDaemon = true, name = "bradania-door-mdns") {
                runCatching { dns.unregisterAllServices(); dns.close() }
            }
        }
        mdns = null
        server?.stop(0)
        server = null
        workers?.shutdownNow()
        workers = null
    }

    /** One request: a body larger than the protocol allows is refused before the host sees it. */
    private fun serve(host: ComputerHost, exchange: HttpExchange) {
        val body = exchange.requestBody.readNBytes((ComputerProtocol.MAX_BODY_BYTES + 1).toInt())
        val reply = if (body.size > ComputerProtocol.MAX_BODY_BYTES) ComputerHost.Reply(413)
        else runBlocking { host.handle(exchange.requestMethod, exchange.requestURI.path, body) }
        // Only an answer carries a body; every refusal goes back empty.
        val bytes = if (reply.status == 200) reply.body.toString().encodeToByteArray() else ByteArray(0)
        if (bytes.isNotEmpty()) exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    companion object {
        /**
         * The JDK HTTP server reads its limits once, when its classes load, so this runs first in
         * main. An exchange that has not been answered within a call's timeout is dropped: the
         * device has given up on it by then.
         */
        fun configureHttpServer() {
            val seconds = (ComputerProtocol.CALL_TIMEOUT_MS / 1000).toString()
            System.setProperty("sun.net.httpserver.maxReqTime", seconds)
            System.setProperty("sun.net.httpserver.maxRspTime", seconds)
        }

        /** [text] as a black-on-white QR code, [pixels] to a side; null when it cannot be made. */
        fun qr(text: String, pixels: Int): ImageBitmap? = runCatching {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, pixels, pixels)
            val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
            }
            image.toComposeImageBitmap()
        }.getOrNull()

        /** An image file's bytes (PNG, JPEG …) as grays over white; null when it cannot be read. */
        fun gray(png: ByteArray): GrayImage? = runCatching {
            val image = ImageIO.read(ByteArrayInputStream(png)) ?: return null
            val argb = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            GrayImage.fromArgb(image.width, image.height, argb)
        }.getOrNull()

        /**
         * This computer's IPv4 address on a local network ([OwnKeyProvider.isLocalNetwork], the
         * test a device applies to a door), on an interface that is up and takes multicast.
         */
        private fun localNetworkAddress(): InetAddress? = runCatching {
            NetworkInterface.networkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback && !it.isPointToPoint && !it.isVirtual && it.supportsMulticast() }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress && OwnKeyProvider.isLocalNetwork(it.hostAddress) }
        }.getOrNull()
    }
}
