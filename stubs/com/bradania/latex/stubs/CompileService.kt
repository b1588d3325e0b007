// Stands in for the remote compile service (one entry of a compile token's `servers`), speaking
// what core/CompileClient speaks: POST /v1/projects/{pid}/manifest, …/files (a zip), …/compile,
// GET …/output/{name} and DELETE /v1/projects/{pid}, each with `Authorization: Bearer <compile
// token>` as CompileTokens signs them. Each account's projects are kept in folders under [root]
// and really compiled with the machine's TeX Live (see LatexBuild). Loopback only.
package com.bradania.latex.stubs

import com.bradania.latex.core.string
import com.bradania.latex.core.ProjectSnapshot
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The compile service on [port] (0 = any free port). [limits] is each plan's time limit in
 * seconds; a plan it lacks gets the free plan's.
 */
class CompileService(
    private val root: File,
    private val tokens: CompileTokens,
    private val limits: Map<String, Int> = mapOf("free" to 30, "pro" to 120, "plus" to 240),
) {
    private val locks = ConcurrentHashMap<File, Any>()
    private var server: HttpServer? = null

    /** `http://<loopback>:<port>`, once started. */
    val url: String get() = server!!.url

    fun start(port: Int = 0): CompileService {
        server = loopbackServer(port, ::handle).also { it.start() }
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val claims = exchange.bearer()?.let { tokens.verify(it) }
            ?: return exchange.error(401, "unauthorized", "A valid compile token is required")
        val parts = exchange.requestURI.path.trim('/').split('/')
        if (parts.size < 3 || parts[0] != "v1" || parts[1] != "projects" || !SAFE.matches(parts[2]))
            return exchange.error(404, "not_found", "")
        if (!SAFE.matches(claims.subject)) return exchange.error(403, "forbidden", "")
        val project = File(File(root, claims.subject), parts[2])
        val method = exchange.requestMethod
        val lock = locks.getOrPut(project.canonicalFile) { Any() }
        val waitStarted = System.nanoTime()
        synchronized(lock) {
            val queueMs = (System.nanoTime() - waitStarted) / 1_000_000
            when {
                parts.size == 3 && method == "DELETE" -> {
                    project.deleteRecursively()
                    exchange.reply(204, null)
                }
                parts.size == 4 && parts[3] == "manifest" && method == "POST" -> manifest(exchange, project)
                parts.size == 4 && parts[3] == "files" && method == "POST" -> files(exchange, project)
                parts.size == 4 && parts[3] == "compile" && method == "POST" -> compile(exchange, project, claims, queueMs)
                parts.size == 5 && parts[3] == "output" && method == "GET" -> output(exchange, project, parts[4])
                else -> exchange.error(404, "not_found", "")
            }
        }
    }

    /**
     * `{"files":{path:sha256}}` → `{"missing":[path]}`: the paths whose content the service lacks.
     * Files the manifest no longer names are removed, so the folder holds exactly the project.
     */
    private fun manifest(exchange: HttpExchange, project: File) {
        val files = exchange.jsonBody()?.get("files") as? JsonObject
            ?: return exchange.error(400, "invalid_request", "Expected {\"files\":{path:sha256}}")
        val wanted = files.mapValues { (it.value as? JsonPrimitive)?.content }
        if (wanted.any { !validPath(it.key) || it.value == null }) return exchange.error(400, "invalid_path", "")
        val source = File(project, "src")
        source.walkBottomUp().forEach { f ->
            if (f == source) return@forEach
            val relative = f.relativeTo(source).invariantSeparatorsPath
            if (f.isFile && relative !in wanted) f.delete()
            if (f.isDirectory && f.list().isNullOrEmpty()) f.delete()
        }
        val missing = wanted.filter { (path, sha) ->
            val f = File(source, path)
            !f.isFile || ProjectSnapshot.sha256(f.readBytes()) != sha!!.lowercase()
        }.keys.sorted()
        exchange.reply(200, buildJsonObject { put("missing", JsonArray(missing.map(::JsonPrimitive))) })
    }

    /** A zip of project files, each stored at its path. */
    private fun files(exchange: HttpExchange, project: File) {
        val source = File(project, "src")
        val entries = mutableListOf<Pair<String, ByteArray>>()
        ZipInputStream(exchange.requestBody).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.isDirectory) continue
                if (!validPath(entry.name)) return exchange.error(400, "invalid_path", entry.name)
                entries += entry.name to zip.readBytes()
            }
        }
        for ((path, data) in entries) {
            File(source, path).apply { parentFile.mkdirs() }.writeBytes(data)
        }
        exchange.reply(200, buildJsonObject { put("stored", entries.size) })
    }

    /** `{keep, main?, compiler?}` → the CompileResult of a real build. */
    private fun compile(exchange: HttpExchange, project: File, claims: CompileTokens.Claims, queueMs: Long) {
        val body = exchange.jsonBody() ?: JsonObject(emptyMap())
        val keep = (body["keep"] as? JsonPrimitive)?.booleanOrNull ?: true
        val source = File(project, "src")
        val main = body.string("main") ?: defaultMain(source)
        if (main == null || !validPath(main) || !File(source, main).isFile)
            return exchange.error(400, "no_main", "The main file ${main ?: ""} is not in the project")
        val limit = limits[claims.plan] ?: limits.getValue("free")
        val built = LatexBuild(source, File(project, "out"), File(project, "result"))
            .run(main, body.string("compiler"), keep, limit)
        val pdf = built.pdf?.readBytes()
        exchange.reply(200, buildJsonObject {
            put("status", built.status.wire)
            put("errors", buildJsonArray {
                for (e in built.errors) add(buildJsonObject {
                    put("file", e.file?.let(::JsonPrimitive) ?: JsonNull)
                    put("line", e.line?.let(::JsonPrimitive) ?: JsonNull)
                    put("message", e.message)
                })
            })
            put("n_errors", built.errors.size)
            put("n_warnings", built.warnings)
            put("missing_chars", built.missingChars)
            put("outputs", buildJsonObject {
                built.pdf?.let { put("pdf", it.name) }
                built.log?.let { put("log", it.name) }
                built.synctex?.let { put("synctex", it.name) }
            })
            if (pdf != null) {
                put("pdf_sha256", ProjectSnapshot.sha256(pdf))
                put("pdf_bytes", pdf.size)
            }
            built.pages?.let { put("pages", it) }
            put("run_ms", built.runMs)
            put("queue_ms", queueMs)
            put("limit_s", limit)
            put("plan", claims.plan)
            if (built.status == LatexBuild.Status.TIMEOUT) UPGRADES[claims.plan]?.let { put("upgrade", it) }
            put("main", main)
        })
    }

    /** A file the last build left: `output.pdf`, `output.synctex.gz` or `output.log`. */
    private fun output(exchange: HttpExchange, project: File, name: String) {
        val type = OUTPUTS[name] ?: return exchange.error(404, "not_found", name)
        val file = File(File(project, "result"), name)
        if (!file.isFile) return exchange.error(404, "not_found", name)
        exchange.replyBytes(200, file.readBytes(), type)
    }

    /** `main.tex`, else the only top-level .tex file with a \documentclass. */
    private fun defaultMain(source: File): String? {
        if (File(source, "main.tex").isFile) return "main.tex"
        return source.listFiles { f -> f.isFile && f.name.endsWith(".tex") }.orEmpty()
            .filter { "\\documentclass" in it.readText(Charsets.ISO_8859_1) }
            .singleOrNull()?.name
    }

    /** A relative path that stays inside the project folder. */
    private fun validPath(path: String): Boolean {
        if (path.isEmpty() || path.startsWith("/") || '\\' in path || '\u0000' in path) return false
        return path.split('/').none { it.isEmpty() || it == "." || it == ".." }
    }

    private fun HttpExchange.error(status: Int, code: String, message: String) =
        reply(status, buildJsonObject { put("error", code); put("message", message) })

    private companion object {
        val SAFE = Regex("""[A-Za-z0-9_-][A-Za-z0-9._-]{0,127}""")
        val OUTPUTS = mapOf(
            "output.pdf" to "application/pdf",
            "output.synctex.gz" to "application/gzip",
            "output.log" to "text/plain; charset=ISO-8859-1",
        )
        /** The plan a timed-out build is pointed at. */
        val UPGRADES = mapOf("free" to "pro", "pro" to "plus")
    }
}
