/*
 * Keeps every project in memory in Project objects, all reached only under one lock, and answers
 * two entry points: a JDK HttpServer whose every request goes through answer and route, and a
 * java_websocket server whose open, message and close events reach opened, received and closed.
 * start must run before url is read, since url takes its port from the LoopbackFront that start
 * builds over the ports of both servers. A frame can arrive by REST POST or by a socket push, and
 * both go through append, which numbers it, fans it out with tell to the other member sockets and
 * can ask the pushing socket for a checkpoint. Membership changes (join, approve, decline, remove,
 * rotate) change the project, then send a bare state message, after which clients are expected to
 * re-read the project over REST. remove sets rotationNeeded, and only a rotate carrying a higher
 * epoch clears it and replaces every key envelope.
 */
package com.bradania.latex.stubs.relay

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.int
import com.bradania.latex.core.isoText
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * Stand-in for the co-editing relay (the real one can't be had). It keeps each project in memory
 * and relays sealed bytes (frames, checkpoints, blobs, invite metas, join requests, key envelopes)
 * without ever opening them: the REST API under `/v1/projects`, the WebSocket
 * `/v1/projects/{P}/socket?after=N&device=D`, and the dev ticket endpoints `POST /dev/ticket` and
 * `GET /dev/keys`. Callers are known by the `sub` of their bearer ticket, read without checking
 * its signature. It listens on loopback only.
 */
class CoeditRelayServer(
    private val signer: CoeditTicketSigner = CoeditTicketSigner(),
    private val port: Int = 0,
) : AutoCloseable {
    private class Device(val device: String, val deviceKey: String? = null, val cert: String? = null)
    private class Pending(val device: String, val account: String, val invite: String, val request: String, val at: String)
    private class Invite(val meta: String, val expiresAt: Instant)
    private class Frame(val epoch: Int, val device: String, val data: ByteArray)
    private class Checkpoint(val seq: Int, val epoch: Int, val data: ByteArray)

    /** One socket's project, device and caller; [member] is false for a pending device. */
    private class Session(val project: String, val device: String, val account: String, val member: Boolean)

    private class Project(val id: String, val owner: String) {
        var epoch = 1
        /** Frame n has sequence number n + 1, so sequence numbers are gap-free from 1. */
        val frames = mutableListOf<Frame>()
        var checkpoint: Checkpoint? = null
        val blobs = mutableMapOf<String, ByteArray>()
        val invites = linkedMapOf<String, Invite>()
        val pending = linkedMapOf<String, Pending>()
        /** Account → its devices. */
        val members = linkedMapOf<String, LinkedHashMap<String, Device>>()
        /** Device → its key envelope for the current epoch. */
        val envelopes = mutableMapOf<String, JsonElement>()
        var rotationNeeded = false
        val sockets = mutableSetOf<WebSocket>()
    }

    /** A refusal, answered as `{"error":{"code":…}}`. */
    private class Refused(val status: Int, val code: String) : Exception(code)

    private class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

    private val lock = Any()
    private val projects = mutableMapOf<String, Project>()
    private val deleted = mutableSetOf<String>()

    private val rest = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val sockets = Sockets()
    private var front: LoopbackFront? = null

    /** The base URL the client is given, e.g. as `BRADANIA_LATEX_DEV_COEDIT`. */
    val url: String
        get() {
            val host = InetAddress.getLoopbackAddress().hostAddress
            return "http://" + (if (':' in host) "[$host]" else host) + ":" + front!!.port
        }

    fun start(): CoeditRelayServer {
        rest.createContext("/") { exchange -> answer(exchange) }
        rest.start()
        sockets.isReuseAddr = true
        sockets.start()
        check(sockets.started.await(10, TimeUnit.SECONDS)) { "the WebSocket server did not start" }
        front = LoopbackFront(port, rest.address.port, sockets.port).also { it.start() }
        return this
    }

    override fun close() {
        front?.close()
        rest.stop(0)
        runCatching { sockets.stop(1000) }
    }

    // ---- REST ----

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes()
            val path = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
            val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val account = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                ?.let(CoeditTicketSigner::subject)
            route(exchange.requestMethod, path, query, body, account)
        } catch (e: Refused) {
            json(e.status, buildJsonObject { put("error", buildJsonObject { put("code", e.code) }) })
        } catch (e: Exception) {
            json(400, buildJsonObject { put("error", buildJsonObject { put("code", "bad_request") }) })
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        exchange.close()
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, body: ByteArray, caller: String?): Reply {
        if (path == listOf("dev", "ticket") && method == "POST") {
            val obj = jsonObjectOf(body) ?: throw Refused(400, "bad_request")
            val sub = obj.string("sub") ?: throw Refused(400, "bad_request")
            return json(200, signer.issue(sub, obj.string("email") ?: "", obj.string("plan") ?: "plus").json())
        }
        if (path == listOf("dev", "keys") && method == "GET") return json(200, signer.jwks())
        if (path.size < 2 || path[0] != "v1" || path[1] != "projects") throw Refused(404, "not_found")
        val account = caller ?: throw Refused(401, "no_ticket")
        if (path.size == 2 && method == "POST") return create(jsonObjectOf(body) ?: throw Refused(400, "bad_request"), account)
        val id = path.getOrNull(2) ?: throw Refused(404, "not_found")
        val rest = path.drop(3)
        synchronized(lock) {
            val p = projects[id] ?: throw Refused(404, "no_project")
            val obj by lazy { jsonObjectOf(body) ?: throw Refused(400, "bad_request") }
            return when {
                rest.isEmpty() && method == "GET" -> json(200, state(p, account, query["device"]))
                rest.isEmpty() && method == "DELETE" -> { owner(p, account); delete(p); done() }
                rest.size == 2 && rest[0] == "invites" -> invite(p, method, rest[1], account, body)
                rest == listOf("join") && method == "POST" -> join(p, obj, account)
                rest == listOf("approve") && method == "POST" -> { owner(p, account); approve(p, obj) }
                rest == listOf("decline") && method == "POST" -> { owner(p, account); decline(p, obj) }
                rest == listOf("remove") && method == "POST" -> { owner(p, account); remove(p, obj.string("account") ?: throw Refused(400, "bad_request")) }
                rest == listOf("leave") && method == "POST" -> {
                    member(p, account)
                    if (account == p.owner) throw Refused(400, "owner")
                    remove(p, account)
                }
                rest == listOf("rotate") && method == "POST" -> { owner(p, account); rotate(p, obj) }
                rest == listOf("checkpoint") -> { member(p, account); checkpoint(p, method, query, body) }
                rest == listOf("frames") && method == "POST" -> {
                    member(p, account)
                    val epoch = query["epoch"]?.toIntOrNull() ?: throw Refused(400, "bad_request")
                    if (epoch < p.epoch) throw Refused(409, "stale_epoch")
                    val seq = append(p, epoch, query["device"] ?: "", body, null)
                    json(200, buildJsonObject { put("seq", seq) })
                }
                rest.size == 2 && rest[0] == "frames" && method == "GET" -> {
                    member(p, account)
                    val frame = rest[1].toIntOrNull()?.let { p.frames.getOrNull(it - 1) } ?: throw Refused(404, "no_frame")
                    bytes(frame.data)
                }
                rest == listOf("blobs") && method == "GET" -> {
                    member(p, account)
                    json(200, buildJsonObject {
                        put("blobs", buildJsonArray { p.blobs.keys.sorted().forEach { add(buildJsonObject { put("name", it) }) } })
                    })
                }
                rest.size == 2 && rest[0] == "blobs" -> { member(p, account); blob(p, method, rest[1], body) }
                else -> throw Refused(404, "not_found")
            }
        }
    }

    private fun create(obj: JsonObject, account: String): Reply {
        val id = obj.string("project") ?: throw Refused(400, "bad_request")
        val device = obj.string("device") ?: throw Refused(400, "bad_request")
        synchronized(lock) {
            if (id in projects || id in deleted) throw Refused(409, "exists")
            // The owner's device is a member from the start, with no key: the owner holds the ring.
            projects[id] = Project(id, account).apply { members[account] = linkedMapOf(device to Device(device)) }
        }
        return done()
    }

    private fun owner(p: Project, account: String) {
        if (account != p.owner) throw Refused(403, "not_owner")
    }

    private fun member(p: Project, account: String) {
        if (account != p.owner && account !in p.members) throw Refused(403, "not_member")
    }

    /** The caller's role for [device]: a device waiting for approval is pending even for a member account. */
    private fun role(p: Project, account: String, device: String?): String = when {
        device != null && p.pending[device]?.account == account -> "pending"
        account == p.owner -> "owner"
        account in p.members -> "member"
        else -> throw Refused(403, "not_member")
    }

    private fun state(p: Project, account: String, device: String?): JsonObject {
        val role = role(p, account, device)
        return buildJsonObject {
            put("project", p.id)
            put("owner", p.owner)
            put("epoch", p.epoch)
            put("seq", p.frames.size)
            put("you", buildJsonObject { put("role", role); device?.let { put("device", it) } })
            p.checkpoint?.let { cp -> put("checkpoint", buildJsonObject { put("seq", cp.seq); put("epoch", cp.epoch) }) }
            put("members", buildJsonArray {
                for ((member, devices) in p.members) add(buildJsonObject {
                    put("account", member)
                    put("devices", buildJsonArray {
                        for (d in devices.values) add(buildJsonObject {
                            put("device", d.device)
                            d.deviceKey?.let { put("deviceKey", it) }
                            d.cert?.let { put("cert", it) }
                        })
                    })
                })
            })
            // A pending device gets no envelope, so it cannot open anything until approved.
            if (role != "pending") device?.let { p.envelopes[it] }?.let { put("envelope", it) }
            put("rotationNeeded", p.rotationNeeded)
            val owner = account == p.owner
            put("pending", buildJsonArray {
                if (owner) for (r in p.pending.values) add(buildJsonObject {
                    put("device", r.device); put("account", r.account); put("invite", r.invite)
                    put("request", r.request); put("at", r.at)
                })
            })
            put("invites", buildJsonArray {
                if (owner) for ((id, invite) in p.invites) add(buildJsonObject {
                    put("invite", id); put("expiresAt", isoText(invite.expiresAt))
                })
            })
        }
    }

    private fun delete(p: Project) {
        projects.remove(p.id)
        deleted += p.id
        // Their clients reconnect, are told no_project and end the project as deleted.
        p.sockets.toList().forEach { runCatching { it.close() } }
        p.sockets.clear()
    }

    private fun invite(p: Project, method: String, id: String, account: String, body: ByteArray): Reply {
        when (method) {
            // Anyone holding a ticket may read an invite's meta: it only opens with the link's secret.
            "GET" -> {
                val invite = p.invites[id]?.takeIf { it.expiresAt.isAfter(Instant.now()) } ?: throw Refused(404, "no_invite")
                return json(200, buildJsonObject { put("meta", invite.meta) })
            }
            "PUT" -> {
                owner(p, account)
                val obj = jsonObjectOf(body) ?: throw Refused(400, "bad_request")
                val meta = obj.string("meta") ?: throw Refused(400, "bad_request")
                val expires = obj.string("expiresAt")?.let { runCatching { Instant.parse(it) }.getOrNull() }
                    ?: throw Refused(400, "bad_request")
                p.invites[id] = Invite(meta, expires)
            }
            "DELETE" -> {
                owner(p, account)
                p.invites.remove(id)
            }
            else -> throw Refused(404, "not_found")
        }
        return done()
    }

    private fun join(p: Project, obj: JsonObject, account: String): Reply {
        val invite = obj.string("invite") ?: throw Refused(400, "bad_request")
        val device = obj.string("device") ?: throw Refused(400, "bad_request")
        val request = obj.string("request") ?: throw Refused(400, "bad_request")
        p.invites[invite]?.takeIf { it.expiresAt.isAfter(Instant.now()) } ?: throw Refused(404, "no_invite")
        p.pending[device] = Pending(device, account, invite, request, isoText(Instant.now()))
        tell(p, STATE) { it.account == p.owner }
        return done()
    }

    private fun approve(p: Project, obj: JsonObject): Reply {
        val device = obj.string("device") ?: throw Refused(400, "bad_request")
        val account = obj.string("account") ?: throw Refused(400, "bad_request")
        val envelope = obj["envelope"] as? JsonObject ?: throw Refused(400, "bad_request")
        val request = p.pending[device]?.takeIf { it.account == account } ?: throw Refused(404, "no_request")
        p.pending.remove(request.device)
        p.members.getOrPut(account) { linkedMapOf() }[device] = Device(device, obj.string("deviceKey"), obj.string("cert"))
        p.envelopes[device] = envelope
        // The device fetches the state, opens its envelope and reconnects as a member.
        tell(p, STATE) { it.device == device }
        return done()
    }

    private fun decline(p: Project, obj: JsonObject): Reply {
        val device = obj.string("device") ?: throw Refused(400, "bad_request")
        p.pending.remove(device)
        tell(p, STATE) { it.device == device }
        return done()
    }

    /** Removes [account] and its devices (and requests); the owner then rotates the keys. */
    private fun remove(p: Project, account: String): Reply {
        if (account == p.owner) throw Refused(400, "owner")
        val devices = p.members.remove(account)?.keys.orEmpty()
        p.pending.values.removeAll { it.account == account }
        devices.forEach { p.envelopes.remove(it) }
        p.rotationNeeded = true
        // Its sockets leave the fan-out at once; told to refresh, they learn they are no member.
        for (socket in p.sockets.toList()) {
            val session = socket.getAttachment<Session>() ?: continue
            if (session.account != account) continue
            p.sockets -= socket
            send(socket, STATE)
            runCatching { socket.close() }
        }
        tell(p, STATE) { true }
        return done()
    }

    private fun rotate(p: Project, obj: JsonObject): Reply {
        val epoch = obj.int("epoch") ?: throw Refused(400, "bad_request")
        if (epoch <= p.epoch) throw Refused(409, "stale_epoch")
        val envelopes = (obj["envelopes"] as? JsonArray ?: throw Refused(400, "bad_request")).map {
            val entry = it as? JsonObject ?: throw Refused(400, "bad_request")
            (entry.string("device") ?: throw Refused(400, "bad_request")) to (entry["envelope"] ?: throw Refused(400, "bad_request"))
        }
        p.epoch = epoch
        p.envelopes.clear()
        p.envelopes.putAll(envelopes)
        p.rotationNeeded = false
        tell(p, STATE) { true }
        return done()
    }

    private fun checkpoint(p: Project, method: String, query: Map<String, String>, body: ByteArray): Reply {
        when (method) {
            "PUT" -> {
                val seq = query["seq"]?.toIntOrNull() ?: throw Refused(400, "bad_request")
                val epoch = query["epoch"]?.toIntOrNull() ?: throw Refused(400, "bad_request")
                p.checkpoint = Checkpoint(seq, epoch, body)
                return done()
            }
            "GET" -> {
                val cp = p.checkpoint ?: throw Refused(404, "no_checkpoint")
                return bytes(cp.data, mapOf("X-Coedit-Seq" to "${cp.seq}", "X-Coedit-Epoch" to "${cp.epoch}"))
            }
            else -> throw Refused(404, "not_found")
        }
    }

    private fun blob(p: Project, method: String, name: String, body: ByteArray): Reply = when (method) {
        "PUT" -> { p.blobs[name] = body; done() }
        "GET" -> bytes(p.blobs[name] ?: throw Refused(404, "no_blob"))
        "DELETE" -> { p.blobs.remove(name); done() }
        else -> throw Refused(404, "not_found")
    }

    /** Stores a frame under the next sequence number and sends it to every other member socket. */
    private fun append(p: Project, epoch: Int, device: String, data: ByteArray, from: WebSocket?): Int {
        p.frames += Frame(epoch, device, data)
        val seq = p.frames.size
        val message = frame(seq, p.frames.last())
        tell(p, message) { it.member && it.device != device }
        if ((seq - (p.checkpoint?.seq ?: 0)) % CHECKPOINT_EVERY == 0) from?.let { send(it, CHECKPOINT_WANTED) }
        return seq
    }

    private fun frame(seq: Int, frame: Frame): String = buildJsonObject {
        put("t", "frame"); put("seq", seq); put("epoch", frame.epoch); put("device", frame.device)
        val data = Base64URL.encode(frame.data)
        // Frames too large for a message are fetched by the client over HTTP.
        if (data.length <= MAX_PUSH) put("data", data) else put("size", frame.data.size)
    }.toString()

    // ---- WebSocket ----

    private fun opened(socket: WebSocket, handshake: ClientHandshake) {
        val descriptor = handshake.resourceDescriptor
        val path = descriptor.substringBefore('?').split('/').filter { it.isNotEmpty() }
        val query = descriptor.substringAfter('?', "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val account = handshake.getFieldValue("Authorization").removePrefix("Bearer ").let(CoeditTicketSigner::subject)
        val device = query["device"]
        if (path.size != 4 || path[3] != "socket" || account == null || device == null) return socket.close(1008, "bad_request")
        synchronized(lock) {
            val p = projects[path[2]] ?: return socket.close(1008, "no_project")
            val role = runCatching { role(p, account, device) }.getOrNull() ?: return socket.close(1008, "not_member")
            val session = Session(p.id, device, account, role != "pending")
            socket.setAttachment(session)
            p.sockets += socket
            // A pending device learns nothing but the sequence number until it is approved.
            send(socket, buildJsonObject {
                put("t", "ready"); put("seq", p.frames.size)
                if (session.member) p.checkpoint?.let { cp -> put("checkpoint", buildJsonObject { put("seq", cp.seq); put("epoch", cp.epoch) }) }
            }.toString())
            if (session.member) {
                val after = query["after"]?.toIntOrNull() ?: 0
                for (seq in (after + 1)..p.frames.size) send(socket, frame(seq, p.frames[seq - 1]))
            }
        }
    }

    private fun received(socket: WebSocket, text: String) {
        val session = socket.getAttachment<Session>() ?: return
        val obj = jsonObjectOf(text) ?: return
        synchronized(lock) {
            val p = projects[session.project] ?: return
            if (!session.member || socket !in p.sockets) return
            when (obj.string("t")) {
                "push" -> {
                    val ref = obj.string("ref")
                    val epoch = obj.int("epoch") ?: return
                    val data = obj.string("data") ?: return
                    if (data.length > MAX_PUSH) return send(socket, nack(ref, "too_large"))
                    if (epoch < p.epoch) return send(socket, nack(ref, "stale_epoch"))
                    val bytes = Base64URL.decode(data) ?: return
                    val seq = append(p, epoch, session.device, bytes, socket)
                    send(socket, buildJsonObject { put("t", "ack"); ref?.let { put("ref", it) }; put("seq", seq) }.toString())
                }
                "presence" -> {
                    val data = obj.string("data") ?: return
                    val message = buildJsonObject { put("t", "presence"); put("device", session.device); put("data", data) }.toString()
                    tell(p, message) { it.member && it.device != session.device }
                }
            }
        }
    }

    private fun closed(socket: WebSocket) {
        val session = socket.getAttachment<Session>() ?: return
        synchronized(lock) {
            val p = projects[session.project] ?: return
            if (!p.sockets.remove(socket) || !session.member) return
            val message = buildJsonObject { put("t", "left"); put("device", session.device) }.toString()
            tell(p, message) { it.member && it.device != session.device }
        }
    }

    private fun nack(ref: String?, code: String): String =
        buildJsonObject { put("t", "nack"); ref?.let { put("ref", it) }; put("code", code) }.toString()

    private fun tell(p: Project, message: String, to: (Session) -> Boolean) {
        for (socket in p.sockets) {
            val session = socket.getAttachment<Session>() ?: continue
            if (to(session)) send(socket, message)
        }
    }

    private fun send(socket: WebSocket, message: String) {
        runCatching { socket.send(message) }
    }

    private inner class Sockets : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
        val started = CountDownLatch(1)
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = opened(conn, handshake)
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = closed(conn)
        override fun onMessage(conn: WebSocket, message: String) = received(conn, message)
        override fun onError(conn: WebSocket?, ex: Exception) {}
        override fun onStart() = started.countDown()
    }

    private fun json(status: Int, obj: JsonObject) = Reply(status, obj.toString().toByteArray(), "application/json")
    private fun bytes(data: ByteArray, headers: Map<String, String> = emptyMap()) =
        Reply(200, data, "application/octet-stream", headers)
    private fun done() = json(200, buildJsonObject { put("ok", true) })

    companion object {
        /** The largest push, in base64url characters, that the client sends over the socket. */
        const val MAX_PUSH = 921_600

        /** Frames after the last checkpoint at which the pushing device is asked for a new one. */
        const val CHECKPOINT_EVERY = 256

        private const val STATE = """{"t":"state"}"""
        private const val CHECKPOINT_WANTED = """{"t":"checkpointWanted"}"""
    }
}

/**
 * Runs the relay stand-in on loopback until stopped. Argument: the port (default 8790; 0 picks a
 * free one). The base URL it prints goes into `BRADANIA_LATEX_DEV_COEDIT`.
 */
fun main(args: Array<String>) {
    val server = CoeditRelayServer(port = args.firstOrNull()?.toIntOrNull() ?: 8790).start()
    println("Co-editing relay stand-in at ${server.url}")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    Thread.currentThread().join()
}
