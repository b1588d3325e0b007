// Stands in for an HTTPS Git host (GitHub, GitLab, Overleaf's Git bridge or any other), which
// can't be reached here: GitRemote takes only `https://` remotes, and core/JGitBackend clones,
// fetches and pushes them with a username and a token (core/GitAuth) over HTTP Basic. This host
// serves the bare repositories under one folder with Git's smart HTTP protocol, spoken by JGit's
// own UploadPack and ReceivePack, on the loopback address only. Every request must carry the
// host's token as the Basic password (any username); a wrong or missing one is answered 401. The
// certificate is self-signed, made at the first start (with the JDK's keytool) and kept in the
// certificates folder beside a trust store that the app is pointed at with
// `-Djavax.net.ssl.trustStore=<certificates>/githost-trust.p12`.
package com.bradania.latex.stubs.githost

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.PacketLineOut
import org.eclipse.jgit.transport.ReceivePack
import org.eclipse.jgit.transport.RefAdvertiser.PacketLineOutRefAdvertiser
import org.eclipse.jgit.transport.UploadPack

/**
 * The Git host over the bare repositories under [root] (`owner/repo.git`), checking [token], with
 * its certificate and trust store in [certificates].
 */
class GitHostStandIn(
    val root: File,
    private val token: String,
    val certificates: File = File(root, "tls"),
) : AutoCloseable {
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    /** The trust store holding this host's certificate, next to the JDK's usual authorities. */
    val trustStore: File get() = File(certificates, "githost-trust.p12")

    /** The certificate alone, in PEM, for `curl --cacert` and `git -c http.sslCAInfo=`. */
    val certificate: File get() = File(certificates, "githost.pem")

    /** `https://<loopback>:<port>`, once started. */
    val url: String
        get() = "https://" + loopback.hostAddress.let { if (':' in it) "[$it]" else it } + ":" + server!!.address.port

    /** Listens on [port] (0 = any free port) of the loopback address. */
    fun start(port: Int = 0): GitHostStandIn {
        val server = HttpsServer.create(InetSocketAddress(loopback, port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/") { exchange ->
            exchange.use {
                try {
                    handle(it)
                } catch (e: Exception) {
                    System.err.println("[git host] ${it.requestMethod} ${it.requestURI.path}: $e")
                    runCatching { it.text(500, "internal error") }
                }
            }
        }
        pool = Executors.newFixedThreadPool(8).also { server.executor = it }
        server.start()
        this.server = server
        return this
    }

    override fun close() {
        server?.stop(0)
        pool?.shutdownNow()
    }

    /**
     * A new, empty bare repository named [name] (`owner/repo`, `.git` optional), cloned from
     * `<url>/owner/repo.git`. Null when the name is not one or the repository exists.
     */
    fun create(name: String): File? {
        val folder = folderOf(name) ?: return null
        if (folder.exists()) return null
        Git.init().setBare(true).setInitialBranch("master").setDirectory(folder).call().close()
        return folder
    }

    /** The names (`owner/repo.git`) of the repositories served, sorted. */
    fun repositories(): List<String> =
        root.listFiles().orEmpty().flatMap { owner -> owner.listFiles().orEmpty().toList() }
            .filter { it.name.endsWith(".git") && File(it, "HEAD").isFile }
            .map { it.relativeTo(root).invariantSeparatorsPath }
            .sorted()

    private fun handle(exchange: HttpExchange) {
        if (!signedIn(exchange)) {
            exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"Git host stand-in\"")
            return exchange.text(401, "token required")
        }
        val path = exchange.requestURI.path
        val query = query(exchange)
        val method = exchange.requestMethod
        when {
            method == "POST" && path == "/create" -> {
                val name = query["name"].orEmpty()
                val made = create(name) ?: return exchange.text(409, "cannot create $name")
                exchange.text(201, "$url/${made.relativeTo(root).invariantSeparatorsPath}\n")
            }
            method == "GET" && path == "/repos" ->
                exchange.text(200, repositories().joinToString("") { "$url/$it\n" })
            method == "GET" && path.endsWith("/info/refs") -> {
                val service = query["service"]
                if (service != UPLOAD && service != RECEIVE) return exchange.text(403, "smart HTTP only")
                val repository = open(path.removeSuffix("/info/refs")) ?: return exchange.text(404, "no repository")
                repository.use { advertise(exchange, it, service) }
            }
            method == "POST" && (path.endsWith("/$UPLOAD") || path.endsWith("/$RECEIVE")) -> {
                val service = path.substringAfterLast('/')
                val repository = open(path.substringBeforeLast('/')) ?: return exchange.text(404, "no repository")
                repository.use { serve(exchange, it, service) }
            }
            else -> exchange.text(404, "not found")
        }
    }

    /** `Authorization: Basic <user:token>`, with any user. */
    private fun signedIn(exchange: HttpExchange): Boolean {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return false
        if (!header.startsWith("Basic ", ignoreCase = true)) return false
        val pair = runCatching { Base64.getDecoder().decode(header.substring(6).trim()).decodeToString() }
            .getOrNull() ?: return false
        return pair.substringAfter(':', "") == token
    }

    /** `GET …/info/refs?service=…`: the service line, then the refs as the service advertises them. */
    private fun advertise(exchange: HttpExchange, repository: Repository, service: String) {
        exchange.responseHeaders.add("Content-Type", "application/x-$service-advertisement")
        exchange.responseHeaders.add("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val out = PacketLineOut(exchange.responseBody)
        out.writeString("# service=$service\n")
        out.end()
        val advertiser = PacketLineOutRefAdvertiser(out)
        if (service == UPLOAD) {
            UploadPack(repository).apply { setBiDirectionalPipe(false) }.sendAdvertisedRefs(advertiser)
        } else {
            ReceivePack(repository).apply { setBiDirectionalPipe(false) }.sendAdvertisedRefs(advertiser)
        }
    }

    /** `POST …/git-upload-pack` (fetch, clone) or `…/git-receive-pack` (push), one round each. */
    private fun serve(exchange: HttpExchange, repository: Repository, service: String) {
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding")?.equals("gzip", ignoreCase = true) == true
        val input: InputStream = if (gzip) GZIPInputStream(exchange.requestBody) else exchange.requestBody
        exchange.responseHeaders.add("Content-Type", "application/x-$service-result")
        exchange.responseHeaders.add("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        if (service == UPLOAD) {
            UploadPack(repository).apply { setBiDirectionalPipe(false) }.upload(input, exchange.responseBody, null)
        } else {
            ReceivePack(repository).apply { setBiDirectionalPipe(false) }.receive(input, exchange.responseBody, null)
        }
    }

    /** The bare repository a request path names (`/owner/repo.git` or `/owner/repo`), if served. */
    private fun open(path: String): Repository? {
        val folder = folderOf(path.trim('/')) ?: return null
        if (!File(folder, "HEAD").isFile) return null
        return runCatching { FileRepositoryBuilder().setGitDir(folder).setBare().setMustExist(true).build() }.getOrNull()
    }

    /** `root/owner/repo.git` for `owner/repo[.git]`; null for any other shape. */
    private fun folderOf(name: String): File? {
        val segments = name.removeSuffix(".git").split('/')
        if (segments.size != 2 || segments.any { !NAME.matches(it) }) return null
        return File(root, segments.joinToString("/") + ".git")
    }

    /**
     * The TLS context on the certificate kept in [certificates]: made on the first start for
     * `localhost` and the loopback address, and trusted through [trustStore].
     */
    private fun sslContext(): SSLContext {
        certificates.mkdirs()
        val keyFile = File(certificates, "githost-key.p12")
        if (!keyFile.isFile || !trustStore.isFile || !certificate.isFile) {
            keyFile.delete()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:${loopback.hostAddress}",
                "-keystore", keyFile.path, "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            val made = keyStore(keyFile).getCertificate(ALIAS)
            val pem = Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(made.encoded)
            certificate.writeText("-----BEGIN CERTIFICATE-----\n$pem\n-----END CERTIFICATE-----\n")
            writeTrustStore(made)
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore(keyFile), PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    /**
     * A PKCS12 store without a password, so `-Djavax.net.ssl.trustStore` alone reads it: the JDK's
     * own authorities (the trust store replaces them for the whole program) and this certificate.
     */
    private fun writeTrustStore(certificate: java.security.cert.Certificate) {
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
        if (cacerts.isFile) {
            val jdk = KeyStore.getInstance(KeyStore.getDefaultType()).apply { cacerts.inputStream().use { load(it, null) } }
            for (alias in jdk.aliases()) {
                if (jdk.isCertificateEntry(alias)) trust.setCertificateEntry(alias, jdk.getCertificate(alias))
            }
        }
        trust.setCertificateEntry("bradania-git-host-stand-in", certificate)
        val written = File(certificates, trustStore.name + ".new")
        written.outputStream().use { trust.store(it, null) }
        Files.move(written.toPath(), trustStore.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }

    private fun keyStore(file: File): KeyStore =
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }

    private fun HttpExchange.text(status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }

    private companion object {
        const val UPLOAD = "git-upload-pack"
        const val RECEIVE = "git-receive-pack"
        const val ALIAS = "githost"
        /** Guards only the host's own key file, which never leaves [certificates]. */
        const val PASSWORD = "githost"
        val NAME = Regex("[A-Za-z0-9_][A-Za-z0-9._-]*")
        val loopback: InetAddress = InetAddress.getLoopbackAddress()
    }
}

/**
 * `GitHostStandIn port root token [owner/repo …]`: serves the repositories under `root` (made if
 * missing, with the named ones created empty) until stopped.
 */
fun main(args: Array<String>) {
    if (args.size < 3) {
        System.err.println("usage: GitHostStandIn port root token [owner/repo ...]")
        return
    }
    val root = File(args[1]).apply { mkdirs() }
    val host = GitHostStandIn(root, args[2]).start(args[0].toInt())
    args.drop(3).forEach { host.create(it) }
    println("Git host stand-in: ${host.url} (repositories in $root)")
    host.repositories().forEach { println("  ${host.url}/$it") }
    println("Token: the password of HTTP Basic, with any username")
    println("New repository:    curl --cacert ${host.certificate.absolutePath} -u git:TOKEN -X POST '${host.url}/create?name=owner/repo'")
    println("Trust it:          -Djavax.net.ssl.trustStore=${host.trustStore.absolutePath}")
    println("Stop with Ctrl+C.")
}
