/*
 * Stand-in for the appliance (the AI agent server the plug-in talks to through BackendClient): a
 * small HTTP server on loopback, JDK HttpServer and gson, answering each call BackendClient makes.
 * Sign-in, tokens and the second factor are in Auth, the capability tokens in Caps, the agent loop
 * in Agent; uploads, documents and reports are kept in the data folder. `main` runs it from the
 * command line; the plug-in's tests call start(port = 0) and stop() in-process.
 */
package com.zenvatix.appliance

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The stand-in appliance over [dataDir] (runs, documents, reports, keys) with the users of
 * [usersFile]; [signed] false runs it with cap_signing off.
 */
class Appliance(val dataDir: Path, val usersFile: Path, val signed: Boolean = true) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private lateinit var auth: Auth
    private lateinit var caps: Caps
    private lateinit var agent: Agent
    private val started = System.currentTimeMillis()

    /** The bound port, once started. */
    var port: Int = 0
        private set

    /** Starts listening on 127.0.0.1:[port] (0 = a free one) and returns the bound port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        check(server == null) { "already started" }
        Files.createDirectories(dataDir)
        auth = Auth(usersFile, dataDir, ::log)
        caps = Caps(dataDir, signed)
        val p = Executors.newCachedThreadPool { Thread(it, "appliance").apply { isDaemon = true } }
        agent = Agent(dataDir, caps, auth, p, ::log)
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64)
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        server = s; pool = p
        this.port = s.address.port
        log("listening on http://127.0.0.1:${this.port} (data ${dataDir.toAbsolutePath()}, users $usersFile, " +
            "capability tokens ${if (signed) "signed, key ${caps.keyId}" else "unsigned"})")
        return this.port
    }

    /** Stops it: runs being worked on park (listed interrupted, resumable after the next start). */
    @Synchronized
    fun stop() {
        val s = server ?: return
        agent.shutdown()
        s.stop(0)
        pool?.shutdownNow()
        server = null; pool = null
        log("stopped")
    }

    /** The current second-factor code of [username] (what the console shows), or null. */
    fun code(username: String): String? = auth.code(auth.user(username))

    private fun log(msg: String) = println("[appliance ${LocalTime.now().truncatedTo(ChronoUnit.SECONDS)}] $msg")

    // ── Routing ────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        try {
            route(ex, ex.requestMethod, ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) })
        } catch (e: Exception) {
            log("${ex.requestMethod} ${ex.requestURI}: $e")
            try { send(ex, 500, jo("detail" to "the stand-in failed: $e")) } catch (_: Exception) {}
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, m: String, p: List<String>) {
        val path = "/" + p.joinToString("/")
        when ("$m $path") {
            "POST /api/auth/login" -> return send(ex, auth.login(body(ex)))
            "POST /api/auth/mfa/verify" -> return send(ex, auth.verifyMfa(body(ex)))
            "POST /api/auth/refresh" -> return send(ex, auth.refresh(body(ex)))
            "GET /api/auth/domains" -> return send(ex, 200, jo("domains" to (auth.conf.arr("domains") ?: JsonArray())))
            "GET /health" -> return send(ex, 200, jo("status" to "ok", "version" to "stand-in",
                "uptime_s" to (System.currentTimeMillis() - started) / 1000, "signing" to signed))
        }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = auth.verify(bearer)?.str("sub")
            ?: return send(ex, 401, jo("detail" to if (bearer.isNullOrEmpty()) "Sign in first." else "The token is expired or unknown."))
        val u = auth.user(user)
        when ("$m $path") {
            "GET /models" -> return send(ex, 200, jo("models" to agent.models.map { jo("name" to it, "label" to "$it (stand-in)") },
                "active" to agent.activeModel(user)))
            "POST /models/active" -> {
                val name = body(ex).str("name")
                return if (agent.setActive(user, name)) send(ex, 200, jo("ok" to true, "active" to agent.activeModel(user)))
                else send(ex, 404, jo("detail" to "no model named $name"))
            }
            "GET /models/activity" -> return send(ex, 200, agent.activity(user))
            "GET /api/governance/my-features" -> return send(ex, 200, agent.features(user).apply { addProperty("role", auth.role(u)) })
            "GET /api/resources/mine" -> return send(ex, 200, jo("resources" to resources(user)))
            "GET /api/mentor/status" -> return send(ex, 200, jo("enabled" to (u.bool("mentor") ?: false), "user" to user, "role" to auth.role(u)))
            "POST /api/governance/endpoint-report", "POST /api/governance/usb-event", "POST /api/client-errors" ->
                return report(ex, user, p.last())
            "GET /agent/box_pubkey" -> return send(ex, 200, caps.boxKey())
            "POST /v1/audio/transcriptions" -> return transcribe(ex)
            "POST /api/uploads" -> return upload(ex, user)
            "POST /agent/loop/stream" -> {
                val r = agent.start(user, body(ex))
                sse(ex)
                return agent.follow(r, ex.responseBody, true)
            }
            "POST /agent/tool_result" -> return send(ex, agent.toolResult(user, body(ex)))
            "POST /agent/approve" -> return send(ex, agent.approve(user, body(ex)))
            "POST /agent/answer" -> return send(ex, agent.answer(user, body(ex)))
            "POST /agent/inject" -> body(ex).let { b -> return runOr404(ex, user, b.str("run_id")) { send(ex, agent.inject(it, b)) } }
            "POST /agent/inject/withdraw" -> body(ex).let { b -> return runOr404(ex, user, b.str("run_id")) { send(ex, agent.withdraw(it, b.str("id"))) } }
            "POST /agent/turns/ack" -> return send(ex, 200, agent.ack(user, body(ex)))
            "GET /agent/runs" -> return send(ex, 200, agent.list(user))
        }
        if (p.size == 4 && path.startsWith("/agent/runs/")) return runOr404(ex, user, p[2]) { r ->
            when ("$m ${p[3]}") {
                "GET attach" -> { sse(ex); agent.follow(r, ex.responseBody, false) }
                "POST resume" -> send(ex, agent.resume(r))
                "POST stop" -> send(ex, 200, agent.stop(r))
                "GET steps" -> send(ex, 200, agent.steps(r))
                "GET model_wait" -> send(ex, 200, agent.modelWait(r))
                else -> send(ex, 404, jo("detail" to "no such call"))
            }
        }
        if (p.size == 4 && p[0] == "api" && p[1] == "artifacts") return artifact(ex, m, user, p[2], p[3])
        if (m == "DELETE" && p.size == 3 && path.startsWith("/api/conversations/")) {
            val n = agent.forget(user, p[2])
            files(user, p[2])?.let { d -> if (Files.isDirectory(d)) Files.walk(d).sorted(Comparator.reverseOrder()).forEach(Files::delete) }
            return send(ex, 200, jo("ok" to true, "runs_forgotten" to n))
        }
        send(ex, 404, jo("detail" to "the stand-in has no $m $path"))
    }

    private fun runOr404(ex: HttpExchange, user: String, id: String?, then: (Run) -> Unit) =
        agent.run(user, id)?.let(then) ?: send(ex, 404, jo("detail" to "run not found: $id"))

    // ── Documents, uploads, transcription, reports ─────────────────────────

    /** The caller's folder for session [sid]; null for a name that would leave it. */
    private fun files(user: String, sid: String, name: String? = null): Path? {
        if (listOf(sid, name ?: "x").any { it.isEmpty() || it == "." || it == ".." || '/' in it || '\\' in it }) return null
        val d = dataDir.resolve("artifacts").resolve(user).resolve(sid)
        return if (name == null) d else d.resolve(name)
    }

    private fun artifact(ex: HttpExchange, m: String, user: String, sid: String, name: String) {
        val f = files(user, sid, name) ?: return send(ex, 400, jo("detail" to "not a document name"))
        if (!Files.isRegularFile(f)) return send(ex, 404, jo("detail" to "no document $name in $sid"))
        when (m) {
            "GET" -> {
                val bytes = Files.readAllBytes(f)
                ex.responseHeaders.add("Content-Type", Files.probeContentType(f) ?: if (name.endsWith(".md")) "text/markdown" else "application/octet-stream")
                ex.sendResponseHeaders(200, bytes.size.toLong().takeIf { it > 0 } ?: -1)
                ex.responseBody.write(bytes)
            }
            "DELETE" -> { Files.delete(f); log("$user deleted document $sid/$name"); send(ex, 200, jo("ok" to true)) }
            else -> send(ex, 405, jo("detail" to "$m is not allowed here"))
        }
    }

    private fun resources(user: String): List<JsonObject> {
        val root = dataDir.resolve("artifacts").resolve(user)
        if (!Files.isDirectory(root)) return emptyList()
        return Files.walk(root).use { s ->
            s.filter { Files.isRegularFile(it) }.map {
                jo("kind" to "document", "session_id" to it.parent.fileName.toString(), "name" to it.fileName.toString(),
                    "size" to Files.size(it), "href" to "/api/artifacts/${Agent.enc(it.parent.fileName.toString())}/${Agent.enc(it.fileName.toString())}")
            }.toList()
        }
    }

    private fun upload(ex: HttpExchange, user: String) {
        val parts = multipart(ex)
        val file = parts.firstOrNull { it.name == "file" } ?: return send(ex, 400, jo("detail" to "no file in the upload"))
        val name = (file.filename ?: "file").substringAfterLast('/').substringAfterLast('\\')
        val sid = parts.firstOrNull { it.name == "conversation_id" }?.text()?.takeIf { it.isNotBlank() } ?: "uploads"
        val f = files(user, sid, name) ?: return send(ex, 400, jo("detail" to "$name is not a name the stand-in can keep"))
        if (file.data.isEmpty()) return send(ex, 400, jo("detail" to "$name is empty"))
        val text = try {
            require(file.data.none { it == 0.toByte() })
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(file.data)).toString()
        } catch (_: Exception) {
            return send(ex, 415, jo("detail" to "$name is not a text document; the stand-in reads text only"))
        }
        Files.createDirectories(f.parent)
        Files.write(f, file.data)
        log("$user uploaded $sid/$name (${text.length} chars)")
        send(ex, 200, jo("name" to name, "session_id" to sid, "chars" to text.length, "text" to text))
    }

    /** A plain stand-in transcription: no speech model here, so its text describes the audio it got. */
    private fun transcribe(ex: HttpExchange) {
        val parts = multipart(ex)
        val a = parts.firstOrNull { it.name == "file" }?.data ?: ByteArray(0)
        val lang = parts.firstOrNull { it.name == "language" }?.text()
        val type = parts.firstOrNull { it.name == "file" }?.type ?: "audio"
        if (a.isEmpty()) return send(ex, 200, jo("text" to ""))
        val b = ByteBuffer.wrap(a).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        val what = if (a.size > 44 && String(a, 0, 4) == "RIFF" && String(a, 8, 4) == "WAVE") {
            val rate = b.getInt(24); val bytesPerSec = b.getInt(28).coerceAtLeast(1)
            var peak = 0
            if (b.getShort(34).toInt() == 16) for (i in 44 until a.size - 1 step 2) peak = maxOf(peak, Math.abs(b.getShort(i).toInt()))
            "%.1f s of %s at %d Hz, peak %d %%".format((a.size - 44).toDouble() / bytesPerSec, type, rate, peak * 100 / 32768)
        } else "${a.size} bytes of $type"
        send(ex, 200, jo("text" to "(stand-in transcript of $what${lang?.let { ", language $it" } ?: ""})"))
    }

    /** Governance reports and the plug-in's error reports ({errors: [...]}): kept in reports.jsonl and shown in the log. */
    private fun report(ex: HttpExchange, user: String, kind: String) {
        val b = body(ex)
        val line = jo("at" to System.currentTimeMillis(), "user" to user, "kind" to kind, "report" to b)
        synchronized(this) { Files.writeString(dataDir.resolve("reports.jsonl"), "$line\n", Charsets.UTF_8,
            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND) }
        log("report $kind from $user: ${b.toString().take(300)}")
        send(ex, 200, jo("ok" to true))
    }

    // ── HTTP helpers ───────────────────────────────────────────────────────

    private fun body(ex: HttpExchange): JsonObject =
        parse(String(ex.requestBody.readAllBytes(), Charsets.UTF_8))?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    private fun send(ex: HttpExchange, r: Pair<Int, JsonElement>) = send(ex, r.first, r.second)

    private fun send(ex: HttpExchange, status: Int, o: JsonElement) {
        val bytes = gson.toJson(o).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        if (status == 409 || status == 503) ex.responseHeaders.add("Retry-After", "1")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun sse(ex: HttpExchange) {
        ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.add("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
    }

    private class Part(val name: String?, val filename: String?, val type: String?, val data: ByteArray) {
        fun text() = String(data, Charsets.UTF_8)
    }

    /** The parts of a multipart/form-data body (names with %22/%0D/%0A decoded). */
    private fun multipart(ex: HttpExchange): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)").find(ex.requestHeaders.getFirst("Content-Type") ?: "")?.groupValues?.get(1)
            ?: return emptyList()
        val all = ex.requestBody.readAllBytes()
        val delim = "--$boundary".toByteArray()
        val at = ArrayList<Int>()
        var i = 0
        while (i <= all.size - delim.size) {
            if ((delim.indices).all { all[i + it] == delim[it] }) { at.add(i); i += delim.size } else i++
        }
        val crlf2 = "\r\n\r\n".toByteArray()
        return at.zipWithNext().mapNotNull { (a, b) ->
            val start = a + delim.size + 2
            val end = b - 2
            if (end <= start) return@mapNotNull null
            val seg = all.copyOfRange(start, end)
            val h = (0..seg.size - 4).firstOrNull { k -> crlf2.indices.all { seg[k + it] == crlf2[it] } } ?: return@mapNotNull null
            val head = String(seg, 0, h, Charsets.UTF_8)
            fun attr(n: String) = Regex("$n=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                ?.replace("%22", "\"")?.replace("%0D", "\r")?.replace("%0A", "\n")
            Part(attr("name"), attr("filename"), Regex("(?im)^Content-Type:\\s*(.+)$").find(head)?.groupValues?.get(1)?.trim(),
                seg.copyOfRange(h + 4, seg.size))
        }
    }

    companion object {
        /** `--port N` (7000), `--data DIR` (./appliance-data), `--users FILE` (stubs/appliance/users.json), `--unsigned`. */
        @JvmStatic
        fun main(args: Array<String>) {
            fun opt(n: String) = args.indexOf(n).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
            val users = Paths.get(opt("--users") ?: listOf("stubs/appliance/users.json", "users.json").firstOrNull { Files.exists(Paths.get(it)) } ?: "users.json")
            val a = Appliance(Paths.get(opt("--data") ?: "appliance-data"), users, "--unsigned" !in args)
            a.start(opt("--port")?.toInt() ?: 7000)
            for (u in a.auth.conf.arr("users") ?: JsonArray()) {
                val o = u.asJsonObject
                a.log("user ${o.str("username")} (${a.auth.role(o)}${o.str("domain")?.let { ", directory $it" } ?: ""})" +
                    when { o.bool("enrol") == true -> ", second factor not set up yet"; o.str("totp_secret") != null -> ", second factor: code now ${a.code(o.str("username")!!)}"; else -> "" })
            }
            Runtime.getRuntime().addShutdownHook(Thread { a.stop() })
            CountDownLatch(1).await()
        }
    }
}
