/*
 * Keeps the errors Log reports and sends them to the appliance. configure hooks Log.onError: each
 * error becomes one JSON line appended to errors.jsonl in the data directory, and a flush is
 * started in the background. flush posts the kept lines, oldest first, to POST /api/client-errors
 * with the signed-in token, and drops only the lines that were sent. Without a base URL or a token
 * nothing is sent and the lines wait for a later flush. Nothing here reports through Log.error, so a
 * failing report cannot feed itself.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.time.Instant

/**
 * The plug-in's error reports: kept at `<dataDir>/errors.jsonl` until the appliance has them.
 * Body of each report: `{errors: [{time, side, where, type, message, stack, version}]}`.
 */
object ErrorReporter {
    private val gate = Any()
    @Volatile private var baseUrl: () -> String? = { null }
    @Volatile private var token: () -> String? = { null }
    private val http: HttpClient by lazy { HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build() }

    /** The file the reports wait in; null when the data directory cannot be made. */
    internal val path: Path? get() = DataDir.path()?.resolve("errors.jsonl")

    /** Reads the base URL and token at each flush, and starts keeping what Log reports. */
    fun configure(baseUrl: () -> String?, token: () -> String?) {
        this.baseUrl = baseUrl
        this.token = token
        Log.onError = { e, side, where ->
            keep(e, side, where)
            Bg.run { flush() }
        }
    }

    /** Appends one report line. */
    internal fun keep(e: Throwable?, side: String, where: String) {
        val report = jobj(
            "time" to Instant.now().toString(),
            "side" to side,
            "where" to where,
            "type" to e?.javaClass?.name,
            "message" to e?.message,
            "stack" to e?.stackTraceToString(),
            "version" to ExtensionVersion.value,
        )
        val p = path ?: return
        synchronized(gate) {
            Files.write(p, (Json.stringify(report) + "\n").toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        }
    }

    /**
     * Sends what is kept; returns how many reports went. Failures are written to the log only. One
     * flush at a time, so no report is sent twice.
     */
    @Synchronized
    fun flush(): Int {
        val p = path ?: return 0
        val base = baseUrl()?.trimEnd('/')
        val t = token()
        if (base.isNullOrEmpty() || t.isNullOrEmpty()) return 0
        return try {
            val lines = synchronized(gate) { if (Files.exists(p)) Files.readAllLines(p, StandardCharsets.UTF_8) else emptyList() }
            val reports = lines.mapNotNull { Json.parseObject(it) }
            if (reports.isEmpty()) return 0
            val req = HttpRequest.newBuilder(URI.create("$base/api/client-errors"))
                .timeout(Duration.ofSeconds(20))
                .header("Authorization", "Bearer $t")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(Json.stringify(JsonObject().apply { add("errors", Json.of(reports)) })))
                .build()
            val status = http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode()
            if (status !in 200..299) {
                Log.write("error reports not taken: HTTP $status")
                return 0
            }
            // Lines appended while the request ran stay for the next flush.
            synchronized(gate) {
                val now = Files.readAllLines(p, StandardCharsets.UTF_8)
                Files.write(p, now.drop(lines.size).joinToString("") { it + "\n" }.toByteArray(StandardCharsets.UTF_8))
            }
            reports.size
        } catch (e: Throwable) {
            Log.write("error reports not sent: ${e.javaClass.simpleName}: ${e.message}")
            0
        }
    }
}
