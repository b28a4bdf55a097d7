/*
 * Sends the client's calls to the backend over one JDK HttpClient, adding the current Bearer to
 * each request, encoding bodies as JSON or multipart, and parsing answers into Gson trees. Simple
 * calls send once. Key reads, transcription and artifact calls go through sendResilient, which
 * retries transport faults with jittered backoff. The agent-loop calls go through continuation,
 * and the streaming calls go through open and then readFrames, which splits an SSE body into
 * frames and hands each one to the caller. The mutable token, role and pendingMfa are shared by
 * all these paths: the login calls set them, and every retry loop captures the token at its start
 * and refuses to resend once the account it names has changed.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.Random
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ScheduledFuture

/**
 * Client for the backend's auth, governance and /agent endpoints. Serializes
 * through Gson, so it is safe for arbitrary content.
 *
 * Backend resilience: transport faults are retried with jittered backoff for
 * the cheap idempotent calls, and the loop-continuation endpoints keep waiting
 * for the appliance across a *bounded* outage instead of ending the turn.
 */
class BackendClient(baseUrl: String?, token: String? = null) : AutoCloseable {
    val baseUrl: String = (baseUrl ?: "").trimEnd('/')
    /**
     * Volatile, because login, mfaVerify and setToken write it while request paths read it between
     * attempts to detect an account change.
     */
    @Volatile private var token: String? = token
    // Role from the last login; "user" until a login says otherwise.
    @Volatile var role: String = "user"
        private set

    // The second step a server-mandated MFA login owes: `login` parks it here and
    // returns `token == null` instead of storing a Bearer; `mfaVerify` completes it.
    @Volatile var pendingMfa: MfaChallenge? = null
        private set

    /**
     * One client serves every request and every stream. It is pinned to HTTP/1.1 and released only
     * by dispose or close.
     */
    private val http: HttpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    /**
     * Replaces only the bearer. Role and pendingMfa stay untouched, and the next request built by
     * newRequest uses the new value.
     */
    fun setToken(token: String?) {
        this.token = token
    }

    private fun url(path: String): String = baseUrl + path

    /**
     * The token is read once into t, so the header and the emptiness check see the same value.
     * With no content the request is sent with no body under the given method, which is how the
     * GET, DELETE and bodyless POST calls are made.
     */
    private fun newRequest(method: String, path: String, content: Content? = null): HttpRequest {
        val req = HttpRequest.newBuilder(URI.create(url(path)))
        val t = token
        // A null or empty token sends no Authorization header at all.
        if (!t.isNullOrEmpty()) req.header("Authorization", "Bearer $t")
        if (content != null) {
            req.header("Content-Type", content.type)
            req.method(method, HttpRequest.BodyPublishers.ofByteArray(content.bytes))
        } else {
            req.method(method, HttpRequest.BodyPublishers.noBody())
        }
        return req.build()
    }

    /**
     * The Content-Type comes from JSON and the bytes are the UTF-8 encoding of the Gson text.
     */
    private fun jsonBody(body: JsonElement): Content =
        Content(JSON, Json.stringify(body).toByteArray(StandardCharsets.UTF_8))

    /** Send [req] asynchronously so a [Cancel] can abort the wait; transport faults surface as [HttpRequestException]. */
    private fun <T> exchange(req: HttpRequest, handler: HttpResponse.BodyHandler<T>, ct: Cancel): HttpResponse<T> {
        // An already-cancelled Cancel never opens a connection.
        ct.throwIfCancelled()
        val pending = http.sendAsync(req, handler)
        // Cancelling ct cancels the pending future. The returned handle is closed in the finally
        // block, so the callback cannot fire on a later exchange.
        val stop = ct.onCancel { pending.cancel(true) }
        try {
            return pending.get()
        } catch (e: InterruptedException) {
            pending.cancel(true)
            Thread.currentThread().interrupt()
            throw CancellationException("interrupted")
        } catch (e: ExecutionException) {
            // When the future failed because ct fired, the resulting fault is reported as a
            // cancellation rather than as the transport error it caused.
            if (ct.isCancelled) throw CancellationException("cancelled")
            val cause = e.cause ?: e
            // Transport causes are wrapped in HttpRequestException, which isTransient counts as
            // retryable. Any other cause is rethrown unwrapped.
            if (cause is IOException) {
                throw HttpRequestException("An error occurred while sending the request.", cause)
            }
            throw cause
        } finally {
            stop.close()
        }
    }

    private fun send(req: HttpRequest, ct: Cancel = Cancel.NONE): HttpResponse<String> =
        exchange(req, HttpResponse.BodyHandlers.ofString(), ct)

    private fun sendHeadersRead(req: HttpRequest, ct: Cancel): HttpResponse<InputStream> =
        exchange(req, HttpResponse.BodyHandlers.ofInputStream(), ct)

    /**
     * Closing the body releases its connection. Close failures are swallowed so that a dispose in
     * a finally block never replaces the real outcome.
     */
    private fun dispose(resp: HttpResponse<InputStream>?) {
        try {
            resp?.body()?.close()
        } catch (_: Exception) {
        }
    }

    /**
     * Only 2xx counts. Redirects and informational codes are failures here.
     */
    private fun isSuccess(resp: HttpResponse<*>): Boolean = resp.statusCode() in 200..299

    /**
     * A null body reads as "", which parseObject and parseArray turn into an empty container.
     */
    private fun readBody(resp: HttpResponse<String>): String = resp.body() ?: ""

    /**
     * A null from Json.parse becomes a JsonParseException, so every caller sees unparseable text
     * the same way.
     */
    private fun parseJson(body: String): JsonElement =
        Json.parse(body) ?: throw JsonParseException("the answer is not JSON")

    /**
     * A blank body gives an empty object, and valid JSON of another shape (an array, say) also
     * gives an empty object. Only unparseable text throws.
     */
    private fun parseObject(body: String?): JsonObject {
        if (body.isNullOrBlank()) return JsonObject()
        return asObj(parseJson(body)) ?: JsonObject()
    }

    private fun parseArray(body: String?): JsonArray {
        if (body.isNullOrBlank()) return JsonArray()
        return asArr(parseJson(body)) ?: JsonArray()
    }

    /**
     * Only JSON string primitives are returned. A number 5 or a boolean true under the key yields
     * null.
     */
    private fun stringAt(o: JsonObject?, key: String): String? {
        val t = at(o, key) ?: return null
        return if (t.isJsonPrimitive && t.asJsonPrimitive.isString) t.asString else null
    }

    /**
     * Only a JSON boolean true counts. The string "true" or the number 1 gives false.
     */
    private fun isTrue(o: JsonObject, key: String): Boolean {
        val t = at(o, key) ?: return false
        return t.isJsonPrimitive && t.asJsonPrimitive.isBoolean && t.asBoolean
    }

    /** True when any link of the cause chain is a transport fault. */
    private fun isTransient(e: Throwable): Boolean {
        // Walks the cause chain link by link. A RuntimeException wrapping an IOException returns
        // true at the second link.
        var cur: Throwable? = e
        while (cur != null) {
            when (cur) {
                is HttpRequestException, is IOException -> return true
                else -> cur = cur.cause
            }
        }
        return false
    }

    /** Still signed in as the same bearer, or at least the same account. */
    private fun stillAs(startToken: String?, startAccount: String?): Boolean {
        // Passes when the bearer is the same string, or when both tokens decode to the same
        // account. A refreshed token for the same user passes, and a start token with no readable
        // account passes only on exact equality.
        val now = token
        return now == startToken || (startAccount != null && accountOfToken(now) == startAccount)
    }

    /**
     * The base doubles per attempt and is capped at 4000 ms, then 0–249 ms of jitter is added.
     * Attempt 0 gives 500 plus jitter, 1 gives 1000, 2 gives 2000, and 3 and beyond give 4000. The
     * companion's single Random is read under its own lock.
     */
    private fun backoff(attempt: Int): Int {
        val jitter = synchronized(rng) { rng.nextInt(250) }
        return Math.min(4000, 500 * (1 shl attempt)) + jitter
    }

    /**
     * Send a request built by [make] up to [tries] times, retrying transient
     * faults with jittered backoff. Refuses to retry once the signed-in account
     * has changed.
     */
    private fun sendResilient(make: () -> HttpRequest, label: String, tries: Int = 4): HttpResponse<String> {
        // The token and its account are captured before the first send, so later attempts can be
        // compared against them.
        val startToken = token
        val startAccount = accountOfToken(startToken)
        var last: Exception? = null
        var i = 0
        while (i < tries) {
            // The same test as !stillAs, applied only before a retry, never before the first send.
            if (i > 0 && token != startToken &&
                (startAccount == null || accountOfToken(token) != startAccount)) {
                throw AccountChangedException(label)
            }
            try {
                // make is called per attempt, so the body and the Authorization header are rebuilt
                // from the current token each time.
                return send(make(), Cancel.NONE)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                last = e
                // With tries = 4, waits follow failures 0, 1 and 2 (about 500, 1000 and 2000 ms
                // plus jitter), and a fourth failure ends the loop. The sleep uses Cancel.NONE, so
                // it cannot be cut short.
                if (isTransient(e) && i != tries - 1) {
                    Cancel.NONE.sleep(backoff(i).toLong())
                    i++
                    continue
                }
            }
            // Reached only after a caught exception that will not be retried. A response of any
            // status returns above, so HTTP error codes are left to the caller.
            break
        }
        // The last caught exception becomes the cause, so the underlying fault stays visible.
        throw IOException("lost connection to the backend at $baseUrl ($label)", last)
    }

    /** A one-shot request body plus its media type. */
    private class Content(val type: String, val bytes: ByteArray)

    /**
     * `multipart/form-data` for the JDK client, which has no first-party encoder.
     * The body is materialised into one [Content]. Names that reach a header are
     * passed through [quoted], so nothing a user or an agent names can break the
     * framing.
     */
    private class MultipartForm {
        /**
         * The boundary is the prefix plus 32 hex digits from a random UUID, so it is unlikely to
         * occur inside file bytes.
         */
        private val boundary = "----ZenvaTix" + UUID.randomUUID().toString().replace("-", "")
        /**
         * Parts accumulate here in call order. Nothing is closed until content appends the final
         * delimiter.
         */
        private val out = ByteArrayOutputStream()

        fun file(name: String, filename: String, contentType: String, data: ByteArray) {
            // The content type is a header value: a control character (CR/LF) would
            // end the header and inject whatever follows, so it is refused outright.
            require(contentType.none { it.code < 0x20 }) { "a content type is one line" }
            // Each part opens with its delimiter. The CRLF written after the data, together with
            // the next delimiter, ends the part.
            write("--$boundary\r\n")
            write("Content-Disposition: form-data; name=\"${quoted(name)}\"; filename=\"${quoted(filename)}\"\r\n")
            // The empty line after this header separates the part headers from the raw bytes.
            write("Content-Type: $contentType\r\n\r\n")
            out.write(data)
            write("\r\n")
        }

        /**
         * A text part: the value is written as UTF-8, matching the declared charset.
         */
        fun text(name: String, value: String) {
            write("--$boundary\r\n")
            write("Content-Disposition: form-data; name=\"${quoted(name)}\"\r\n")
            write("Content-Type: text/plain; charset=utf-8\r\n\r\n")
            write(value)
            write("\r\n")
        }

        fun content(): Content {
            // The capacity allows for the parts plus the closing "--boundary--\r\n", which is the
            // boundary length plus 6 bytes.
            val all = ByteArrayOutputStream(out.size() + boundary.length + 8)
            // The parts are copied, not moved. Parts added after content() are absent from the
            // Content already returned.
            out.writeTo(all)
            all.write("--$boundary--\r\n".toByteArray(StandardCharsets.UTF_8))
            return Content("multipart/form-data; boundary=$boundary", all.toByteArray())
        }

        /**
         * All header text and text values go out as UTF-8 bytes.
         */
        private fun write(s: String) = out.write(s.toByteArray(StandardCharsets.UTF_8))

        /** Replace `"`, CR and LF with their percent forms `%22`, `%0D`, `%0A`
         *  so a quoted header value can neither close early nor break the line. */
        private fun quoted(s: String): String =
            s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")
    }

    /**
     * The body-silence watch over a stream. The timer is armed only while a read
     * is pending and re-armed from that read's start, so what it cuts is only a
     * connection that stopped talking. Firing CLOSES THE STREAM, which makes the
     * blocked read return or throw; [end] then reports whether the watch fired,
     * so the reader can tell a dead connection from a requested stop.
     */
    private class SilenceWatch(private val stream: InputStream) : AutoCloseable {
        /**
         * gate guards readSince, silent, ended and timer, which both the reading thread and the
         * timer callback touch.
         */
        private val gate = Any()
        // nanoTime of the pending read's start, 0 meaning no read is pending.
        // The monotonic clock is used so wall-clock jumps do not count as silence.
        private var readSince = 0L
        /**
         * Set once, when a pending read has outlasted the bound. It is never cleared, so after
         * firing every end() reports true.
         */
        private var silent = false
        /**
         * Set by close. A look that runs afterwards returns without closing the stream.
         */
        private var ended = false
        /**
         * At most one look is queued at a time. begin arms only when none is pending, and look
         * re-arms itself.
         */
        private var timer: ScheduledFuture<*>? = null

        /**
         * Called before every read. Because the timer keeps itself cycling through look, a fast
         * stream of lines keeps one timer alive instead of scheduling one per line.
         */
        fun begin() {
            synchronized(gate) {
                // A stamp that landed on 0 would read as no pending read, so it is
                // fenced off 0.
                val now = System.nanoTime()
                readSince = if (now == 0L) 1L else now
                if (timer == null && !ended && !silent) arm(streamSilenceMs.toLong())
            }
        }

        /**
         * Clearing the stamp means a look that fires between reads sees no pending read and only
         * re-arms. The result tells the reader whether the watch has already fired.
         */
        fun end(): Boolean = synchronized(gate) { readSince = 0L; silent }

        private fun arm(ms: Long) {
            // The delay is floored at 1 ms, so a remaining window of zero or less still schedules
            // a later check.
            timer = Bg.later(maxOf(1L, ms)) { look() }
        }

        /**
         * Runs on the timer. It decides under the gate, then closes the stream outside it.
         */
        private fun look() {
            synchronized(gate) {
                timer = null
                if (ended) return
                val bound = streamSilenceMs.toLong()
                // Elapsed time in ms from monotonic nanos. With a bound of 60000 and a read that
                // started 45 s ago, waited is 45000 and the watch re-arms in 15000 ms. With no
                // read pending, waited is 0 and a full bound is scheduled.
                val waited = if (readSince == 0L) 0L else (System.nanoTime() - readSince) / 1_000_000L
                if (readSince != 0L && waited >= bound) silent = true else {
                    // No read pending, or the pending one is younger than the bound:
                    // check again when the remaining window would run out.
                    arm(bound - waited)
                    return
                }
            }
            // Outside the gate: closing is only the signal; the reader decides what
            // it means, using `silent`.
            try { stream.close() } catch (_: Throwable) {}
        }

        /**
         * cancel(false) does not interrupt a look already in progress. Setting ended stops any
         * look that reaches the gate later.
         */
        override fun close() = synchronized(gate) { ended = true; timer?.cancel(false); timer = null }
    }

    /** Returned by [login] and [mfaVerify]. */
    data class TokenAndRole(val token: String?, val role: String)

    /** A parked second-step challenge — see [login]/[mfaVerify]. */
    class MfaChallenge {
        /**
         * The challenge token to send back through mfaVerify, copied from the login answer.
         */
        var mfaToken: String? = null
        /**
         * True only when the login answer carried a JSON boolean true under "enrol".
         */
        var enrol: Boolean = false
        /**
         * The server's username when it sent one, else the name given to login.
         */
        var username: String? = null
        /**
         * The server's detail text, or "" when it sent none.
         */
        var detail: String? = null
    }

    // ── Authentication ─────────────────────────────────────────────────────

    /**
     * `POST /api/auth/login` → the Bearer access token + its [role] — EXCEPT when
     * the account owes MFA, in which case the server answers with a `mfa_token`
     * challenge instead: it is parked in [pendingMfa] and `token` is `null`. The
     * second step is then [mfaVerify].
     */
    fun login(username: String?, password: String?, domain: String? = null): TokenAndRole {
        // A null or empty domain leaves the key out of the body altogether.
        val body = jobj("username" to username, "password" to password).apply {
            if (!domain.isNullOrEmpty()) addProperty("domain", domain) // omit when blank
        }
        pendingMfa = null // a fresh first step supersedes any parked second step
        val resp = send(newRequest("POST", "/api/auth/login", jsonBody(body)))
        // The server's detail text is used when present, so a lockout reads as such rather than as
        // a bare status.
        if (!isSuccess(resp)) {
            throw HttpRequestException(refusal(resp, "login"))
        }
        val o = parseObject(readBody(resp))
        // MFA challenge: the server answers with `mfa_required` and a `mfa_token`
        // instead of an access token.
        if (isTrue(o, "mfa_required") && !str(o, "mfa_token").isNullOrEmpty()) {
            pendingMfa = MfaChallenge().also {
                it.mfaToken = str(o, "mfa_token")
                it.enrol = isTrue(o, "enrol")
                it.username = str(o, "username") ?: username
                it.detail = str(o, "detail") ?: ""
            }
            // On the challenge path the stored token and role stay as they were. The role is
            // returned but not kept.
            return TokenAndRole(null, str(o, "role") ?: "user")
        }
        val t = str(o, "access_token")
        if (t.isNullOrEmpty()) throw IllegalStateException("login: no access_token in response")
        // token and role are overwritten together on every successful login, and every later
        // request is signed with the new bearer.
        token = t
        role = str(o, "role") ?: "user"
        return TokenAndRole(t, role)
    }

    /**
     * `POST /api/auth/mfa/verify` — second step of a challenged login: answer the
     * challenge with a code → the Bearer + its role.
     */
    fun mfaVerify(mfaToken: String?, code: String?): TokenAndRole {
        // The challenge token is taken as an argument, not read from pendingMfa. A refused code
        // throws before pendingMfa is cleared, so the challenge stays parked for another attempt.
        val body = jobj("mfa_token" to mfaToken, "code" to code)
        val resp = send(newRequest("POST", "/api/auth/mfa/verify", jsonBody(body)))
        if (!isSuccess(resp)) throw HttpRequestException(refusal(resp, "second step"))
        val o = parseObject(readBody(resp))
        val t = str(o, "access_token")
        if (t.isNullOrEmpty()) throw IllegalStateException("second step: no access_token in response")
        token = t
        role = str(o, "role") ?: "user"
        // Cleared only after a token has been stored.
        pendingMfa = null
        return TokenAndRole(t, role)
    }

    /** Pull the server's own `detail` from a failed response, else a generic line,
     *  so a lockout / wrong code shows the right reason. */
    private fun refusal(resp: HttpResponse<String>, what: String): String {
        // Any failure to read the error body is swallowed. The fallback reads, for example, "login
        // failed: HTTP 401".
        try {
            val o = parseObject(readBody(resp))
            val d = stringAt(o, "detail")
            if (d != null && d.isNotEmpty()) return d
        } catch (_: Exception) {
        }
        return "$what failed: HTTP ${resp.statusCode()}"
    }

    /** `POST /api/auth/refresh` — exchange [token] for a fresh access token.
     *  Throws on a non-2xx answer so the caller re-prompts. */
    fun refresh(token: String?): String {
        // The new token is returned but not stored. The caller must pass it to setToken for later
        // requests to use it.
        val body = jobj("token" to token)
        val resp = send(newRequest("POST", "/api/auth/refresh", jsonBody(body)))
        if (!isSuccess(resp)) {
            throw HttpRequestException("refresh failed: HTTP ${resp.statusCode()}")
        }
        val t = str(parseObject(readBody(resp)), "access_token")
        if (t.isNullOrEmpty()) throw IllegalStateException("refresh: no access_token")
        return t
    }

    /** `GET /api/auth/domains` — SSO domains for the login picker. Tolerant: a
     *  non-2xx / unreadable body yields an empty array. */
    fun domains(): JsonArray {
        // Every failure, transport included, gives an empty array, so the login picker never sees
        // an exception from here.
        return try {
            val resp = send(newRequest("GET", "/api/auth/domains"))
            if (!isSuccess(resp)) return JsonArray()
            val parsed = parseJson(readBody(resp))
            // A bare array, OR a wrapping object under "domains".
            asArr(parsed) ?: arr(asObj(parsed), "domains") ?: JsonArray()
        } catch (_: Exception) {
            JsonArray()
        }
    }

    /** `GET /health` → the server's health object. */
    @Throws(HttpRequestException::class)
    fun health(): JsonObject {
        // A non-2xx throws with the bare status. A blank or non-object body gives an empty object.
        val resp = send(newRequest("GET", "/health"))
        if (!isSuccess(resp)) throw HttpRequestException("HTTP ${resp.statusCode()}")
        return parseObject(readBody(resp))
    }

    // A catalog plus the active orchestrator model (null = none).
    class ModelCatalog {
        var models: JsonArray = JsonArray()
        var active: String? = null
    }

    /**
     * `GET /models` — the model registry (catalog + active model). Accepts the
     * `{models, active}` shape as well as a bare array of models.
     */
    fun getModelCatalog(): ModelCatalog {
        // A non-JSON body throws JsonParseException from parseJson.
        val resp = send(newRequest("GET", "/models"))
        if (!isSuccess(resp)) throw HttpRequestException("HTTP ${resp.statusCode()}")
        val parsed = parseJson(readBody(resp))
        asArr(parsed)?.let { // bare array — no active model
            val c = ModelCatalog()
            c.models = it
            return c
        }
        val o = asObj(parsed)
        val active = stringAt(o, "active")
        val cat = ModelCatalog()
        cat.models = arr(o, "models") ?: JsonArray()
        // An empty active name is treated like a missing one.
        cat.active = if (active.isNullOrEmpty()) null else active
        return cat
    }

    /**
     * `GET /models/activity` — per-model stats. No schema is assumed; the
     * object is returned as the server sends it.
     */
    @Throws(HttpRequestException::class)
    fun modelActivity(): JsonObject {
        // Same pattern as health: throw on non-2xx, otherwise the parsed object or an empty one.
        val resp = send(newRequest("GET", "/models/activity"))
        if (!isSuccess(resp)) throw HttpRequestException("HTTP ${resp.statusCode()}")
        return parseObject(readBody(resp))
    }

    /** `POST /models/active` body `{name}` — set the active model.
     *  Throws on non-2xx. */
    fun setActiveModel(name: String?) {
        // The answer body is not read.
        val resp = send(newRequest("POST", "/models/active", jsonBody(jobj("name" to name))))
        if (!isSuccess(resp)) throw HttpRequestException("HTTP ${resp.statusCode()}")
    }

    // ── Governance pull ─────────────────────────────────────────────────────

    /**
     * `GET /api/governance/my-features` — the feature contract for the caller.
     * Throws on non-2xx so the caller keeps its last-good state.
     */
    @Throws(HttpRequestException::class)
    fun myFeatures(): JsonObject {
        // A blank or non-object success body yields an empty object, not an error.
        val resp = send(newRequest("GET", "/api/governance/my-features"))
        if (!isSuccess(resp)) throw HttpRequestException("HTTP ${resp.statusCode()}")
        return parseObject(readBody(resp))
    }

    /**
     * `GET /api/resources/mine` — the caller's allowed resources as
     * `{resources:[...]}`. Returns the array, empty when the field is absent;
     * throws on non-2xx.
     */
    fun myResources(): JsonArray {
        val resp = send(newRequest("GET", "/api/resources/mine"))
        if (!isSuccess(resp)) throw HttpRequestException("HTTP ${resp.statusCode()}")
        // A body that is not an object parses to an empty object, which yields an empty array.
        return arr(parseObject(readBody(resp)), "resources") ?: JsonArray()
    }

    /** `POST /api/governance/endpoint-report` — one posture report. The answer
     *  is not inspected. */
    fun reportEndpoint(body: JsonObject) {
        // Transport faults still throw from send. Only the HTTP status is ignored.
        send(newRequest("POST", "/api/governance/endpoint-report", jsonBody(body)))
    }

    /** `POST /api/governance/usb-event` — a USB plug/unplug sighting. The answer
     *  is not inspected, like [reportEndpoint]. */
    fun reportUsb(body: JsonObject) {
        // As in reportEndpoint, the status is discarded but a transport fault propagates.
        send(newRequest("POST", "/api/governance/usb-event", jsonBody(body)))
    }

    /**
     * `GET /api/mentor/status` — this tenant's mentor settings. Throws on non-2xx.
     */
    @Throws(HttpRequestException::class)
    fun mentorStatus(): JsonObject {
        val resp = send(newRequest("GET", "/api/mentor/status"))
        if (!isSuccess(resp)) throw HttpRequestException("HTTP ${resp.statusCode()}")
        return parseObject(readBody(resp))
    }

    /**
     * `GET /agent/box_pubkey` — the box's signing flag, key id and public PEM in
     * ONE read, so the three cannot tear across a key rotation. Retried across
     * transient faults; throws only once the appliance has stayed unreachable.
     */
    @Throws(HttpRequestException::class)
    fun boxPubkey(): BoxKey {
        // Up to four attempts through sendResilient. An HTTP error status is not retried and is
        // checked below.
        val resp = sendResilient(make = { newRequest("GET", "/agent/box_pubkey") }, label = "box_pubkey")
        if (!isSuccess(resp)) throw HttpRequestException("box_pubkey failed: HTTP ${resp.statusCode()}")
        val d = parseObject(readBody(resp))
        return BoxKey().apply {
            // signing defaults to false when absent. keyId and publicPem stay null when missing or
            // not strings.
            signing = bool(d, "signing") ?: false
            keyId = str(d, "key_id")
            publicPem = str(d, "public_pem")
        }
    }

    /** `POST /v1/audio/transcriptions` without a language hint. */
    @Throws(HttpRequestException::class)
    fun transcribe(audio: ByteArray?, mime: String?): String = transcribe(audio, mime, null)

    /**
     * `POST /v1/audio/transcriptions` — transcribe [audio] (default type
     * `audio/webm`), retried across transient faults. Returns the `text`, or ""
     * when absent.
     */
    @Throws(HttpRequestException::class)
    fun transcribe(audio: ByteArray?, mime: String?, language: String?): String {
        // A null or empty mime falls back to audio/webm.
        val contentType = if (mime.isNullOrEmpty()) "audio/webm" else mime
        // The form is built inside make, so every retry gets a fresh boundary and a complete body.
        // The file name follows the type: "audio/wav" gives audio.wav, and anything without "wav"
        // gives audio.webm. Null audio is sent as zero bytes.
        val make: () -> HttpRequest = {
            val form = MultipartForm()
            val name = if (contentType.contains("wav", ignoreCase = true)) "audio.wav" else "audio.webm"
            form.file("file", name, contentType, audio ?: ByteArray(0))
            if (!language.isNullOrEmpty()) {
                // The language part is added only when a hint is given.
                form.text("language", language)
            }
            newRequest("POST", "/v1/audio/transcriptions", form.content())
        }
        val resp = sendResilient(make, "transcribe")
        if (!isSuccess(resp)) throw HttpRequestException("transcribe failed: HTTP ${resp.statusCode()}")
        val d = parseObject(readBody(resp))
        // A missing or non-string text gives "".
        return str(d, "text") ?: ""
    }

    // ── Artifacts ───────────────────────────────────────────────────────────

    /**
     * `POST /api/uploads` — stage ONE file and get its artifact record back.
     * Retried across transient faults. On failure throws with the server's
     * `detail` when it sends one.
     */
    @Throws(HttpRequestException::class)
    fun uploadFile(data: ByteArray?, filename: String?, conversationId: String?): JsonObject {
        // A null filename becomes "file", null data zero bytes, and a null conversation id is
        // still sent as an empty text part.
        val make: () -> HttpRequest = {
            val form = MultipartForm()
            form.file("file", filename ?: "file", "application/octet-stream", data ?: ByteArray(0))
            form.text("conversation_id", conversationId ?: "")
            newRequest("POST", "/api/uploads", form.content())
        }
        val resp = sendResilient(make, "upload")
        val body = readBody(resp)
        // The server's detail becomes the message when it is readable and non-empty, else the
        // status line.
        if (!isSuccess(resp)) {
            var detail: String? = null
            try { detail = str(parseObject(body), "detail") } catch (_: Exception) {}
            throw HttpRequestException(if (detail.isNullOrEmpty()) "upload failed: HTTP ${resp.statusCode()}" else detail)
        }
        return parseObject(body)
    }

    /** Outcome of a targeted delete: [ok] = removed; otherwise the [status] and
     *  the server's [detail] ("" when it sent none). */
    data class DeleteOutcome(
        val ok: Boolean,
        val status: Int,
        val detail: String,
    )

    /**
     * `DELETE /api/artifacts/{session_id}/{filename}` — delete one artifact,
     * retried across transient faults.
     */
    fun deleteArtifact(sessionId: String?, filename: String?): DeleteOutcome {
        /*
         * Both path segments are percent-encoded, so "a/b.txt" becomes "a%2Fb.txt" and stays a
         * single segment.
         */
        val make: () -> HttpRequest = {
            newRequest(
                "DELETE",
                "/api/artifacts/${escapeDataString(sessionId ?: "")}/${escapeDataString(filename ?: "")}",
                null,
            )
        }
        val resp = sendResilient(make, "delete-artifact")
        val body = readBody(resp)
        /*
         * Status codes never throw here: a refusal comes back as an outcome with its code and
         * detail. Exhausted transport retries still throw from sendResilient.
         */
        if (isSuccess(resp)) {
            return DeleteOutcome(true, resp.statusCode(), "")
        }
        var detail = ""
        try { detail = str(parseObject(body), "detail") ?: "" } catch (_: Exception) {}
        return DeleteOutcome(false, resp.statusCode(), detail)
    }

    /**
     * `DELETE /api/conversations/{conversation_id}` — best-effort removal of a
     * conversation. Returns whether the server answered 2xx; never throws.
     */
    fun deleteConversation(conversationId: String?): Boolean {
        // An absent id makes no request and reports false.
        if (conversationId.isNullOrEmpty()) return false
        return try {
            val resp = send(
                newRequest("DELETE", "/api/conversations/${escapeDataString(conversationId)}")
            )
            isSuccess(resp)
        } catch (_: Exception) {
            // Unreachable / transport failure: do not propagate.
            false
        }
    }

    // ── Loop continuation endpoints (resilient — see class doc) ─────────────

    /** POST /agent/approve → next LoopResponse JSON. */
    fun approve(
        approvalId: String?,
        approvals: Map<String, Boolean>?,
        approvalMode: String?,
        supervisorMode: Boolean? = null, // null = absent; true/false = explicit gesture
        ct: Cancel = Cancel.NONE,
        onWait: ((Boolean) -> Unit)? = null,
        always: Iterable<String>? = null,
    ): JsonObject {
        // Each map entry becomes a boolean property, so {"t1": true} is sent as "approvals":
        // {"t1": true}.
        val approvalsObj = JsonObject().also { o ->
            approvals?.forEach { (k, v) -> o.addProperty(k, v) }
        }
        // A null or empty approvalMode is sent as "ask".
        val body = jobj(
            "approval_id" to approvalId,
            "approvals" to approvalsObj,
            "approval_mode" to approvalMode.orEmpty().ifEmpty { "ask" },
            "client_tools" to true,
            "client_machine_tools" to LocalToolExecutor.MACHINE_TOOLS,
            "client_os" to clientOs(),
        )
        // supervisor_mode is sent only when given, so null leaves the key absent.
        if (supervisorMode != null) body.addProperty("supervisor_mode", supervisorMode)
        // Tools answered "always" in this approve.
        val alwaysIds = JsonArray()
        // Empty ids are skipped, and the "always" key is left out when none remain.
        always?.forEach { if (it.isNotEmpty()) alwaysIds.add(it) }
        if (alwaysIds.size() > 0) {
            body.add("always", alwaysIds)
        }
        body.add("context", jobj("client_caps" to ClientCapabilities.json))
        // The body is built once; continuation resends this same object on every attempt.
        return continuation("/agent/approve", body, "approve", ct, onWait)
    }

    /**
     * POST /agent/answer — answer the agent's question. [answer] carries
     * `{request_id, question_id, choice:[...]}` or `{request_id, question_id, other}`.
     */
    fun answer(
        answer: JsonObject?,
        approvalMode: String?,
        supervisorMode: Boolean? = null,
        ct: Cancel = Cancel.NONE,
        onWait: ((Boolean) -> Unit)? = null,
    ): JsonObject {
        // Copies are taken so that later edits to the caller's object cannot change the body being
        // resent.
        val body = jobj(
            "request_id" to answer?.get("request_id")?.deepCopy(),
            "question_id" to answer?.get("question_id")?.deepCopy(),
        )
        // A free-form `other` when present, else the choice list.
        if (answer != null && answer["other"] != null) body.add("other", answer["other"].deepCopy())
        else body.add("choice", answer?.get("choice")?.deepCopy() ?: JsonArray())
        // Defaults to "ask", like approve. toolResult defaults to "auto" instead.
        body.addProperty("approval_mode", approvalMode.orEmpty().ifEmpty { "ask" })
        body.addProperty("client_tools", true)
        body.add("client_machine_tools", Json.of(LocalToolExecutor.MACHINE_TOOLS))
        body.addProperty("client_os", clientOs())
        if (supervisorMode != null) body.addProperty("supervisor_mode", supervisorMode)
        body.add("context", jobj("client_caps" to ClientCapabilities.json))
        return continuation("/agent/answer", body, "answer", ct, onWait)
    }

    /**
     * POST /agent/inject — deliver a mid-run message to the agent. `run_id` rides
     * in the body, so no URL escaping. Returns the answer on 2xx, else null; never
     * throws.
     */
    fun inject(runId: String?, message: String?, clientTurnId: String? = null): JsonObject? {
        // Makes no request when there is no run or the message is blank.
        if (runId.isNullOrEmpty() || message.isNullOrBlank()) return null
        return try {
            val body = jobj("run_id" to runId, "message" to message).apply {
                if (!clientTurnId.isNullOrEmpty()) addProperty("client_turn_id", clientTurnId) // omit if absent
            }
            val resp = send(newRequest("POST", "/agent/inject", jsonBody(body)))
            // Any non-2xx and any failure give null.
            if (!isSuccess(resp)) null else parseObject(readBody(resp))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * GET /agent/runs/{run_id}/steps — the run's step log. Returns the answer when
     * it carries a `steps` array; null on a non-2xx answer, a missing `steps`
     * array, or any failure.
     */
    fun runSteps(runId: String?): JsonObject? {
        // Makes no request without a run id.
        if (runId.isNullOrEmpty()) return null
        return try {
            val resp = send(newRequest("GET", "/agent/runs/${escapeDataString(runId)}/steps"))
            if (!isSuccess(resp)) return null
            val o = parseObject(readBody(resp))
            // A success whose body has no steps array counts as a miss.
            if (arr(o, "steps") != null) o else null
        } catch (_: Exception) {
            null
        }
    }

    /** POST /agent/inject/withdraw — pull a queued message back before it is acted on.
     *  Returns the answer on 2xx, else null. */
    fun withdrawInject(runId: String?, id: String?): JsonObject? {
        // Both ids are required; otherwise no request is sent.
        if (runId.isNullOrEmpty() || id.isNullOrEmpty()) return null
        return try {
            val body = jobj("run_id" to runId, "id" to id)
            val resp = send(newRequest("POST", "/agent/inject/withdraw", jsonBody(body)))
            if (!isSuccess(resp)) null else parseObject(readBody(resp))
        } catch (_: Exception) {
            null
        }
    }

    /** POST /agent/runs/{run_id}/stop — ask the server to stop the run. Best-effort. */
    fun stopRun(runId: String?) {
        // Makes no request without a run id. The answer is ignored.
        if (runId.isNullOrEmpty()) return
        try {
            send(newRequest("POST", "/agent/runs/${escapeDataString(runId)}/stop", null))
        } catch (_: Exception) {
            // Best-effort by design, so swallow.
        }
    }

    /**
     * GET /agent/runs/{run_id}/model_wait — a short advisory read of the model the
     * run is waiting on, bounded by [MODEL_WAIT_TIMEOUT_MS]. null on any failure:
     * a failed probe must never produce a notice.
     */
    fun modelWait(runId: String?, ct: Cancel): JsonObject? {
        if (runId.isNullOrEmpty()) return null
        return try {
            // The linked Cancel ends the read when either the caller cancels or
            // MODEL_WAIT_TIMEOUT_MS (5000 ms) passes.
            val cts = Cancel.linked(ct)
            try {
                cts.cancelAfter(MODEL_WAIT_TIMEOUT_MS.toLong())
                val resp = send(
                    newRequest("GET", "/agent/runs/${escapeDataString(runId)}/model_wait"), cts)
                // Valid JSON that is not an object gives null, like any failure.
                if (!isSuccess(resp)) null else asObj(parseJson(readBody(resp)))
            } finally {
                // Release the timer as soon as the read is over.
                cts.cancel()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * POST /agent/turns/ack — acknowledge the final assistant turn. Best-effort:
     * failures are swallowed.
     */
    fun ackTurn(conversationId: String?, assistantTurnId: String?) {
        // Both ids are needed, or nothing is sent.
        if (conversationId.isNullOrEmpty() || assistantTurnId.isNullOrEmpty()) return
        try {
            val body = jobj("conversation_id" to conversationId, "assistant_turn_id" to assistantTurnId)
            send(newRequest("POST", "/agent/turns/ack", jsonBody(body)))
        } catch (_: Exception) {
            // Best-effort: never surface.
        }
    }

    /**
     * POST /agent/tool_result → the next LoopResponse JSON, or `status:
     * "approval_required"` if a fresh batch hit the gate again.
     */
    fun toolResult(
        requestId: String?,
        results: Map<String, ToolResult?>?,
        approvalMode: String?,
        context: Any?,
        supervisorMode: Boolean? = null, // null = absent; true/false = explicit gesture
        ct: Cancel = Cancel.NONE,
        onWait: ((Boolean) -> Unit)? = null,
    ): JsonObject {
        // Each result becomes {observation, success}. A null entry is sent with success false.
        val resultsObj = JsonObject().also { o ->
            results?.forEach { (k, r) ->
                o.add(k, jobj("observation" to r?.observation, "success" to (r != null && r.success)))
            }
        }
        // Defaults to "auto", unlike the "ask" default of approve and answer.
        val body = jobj(
            "request_id" to requestId,
            "results" to resultsObj,
            "approval_mode" to approvalMode.orEmpty().ifEmpty { "auto" },
            "client_machine_tools" to LocalToolExecutor.MACHINE_TOOLS,
        )
        // context is converted through Json.of and sent only when non-null.
        if (context != null) body.add("context", Json.of(context))
        if (supervisorMode != null) body.addProperty("supervisor_mode", supervisorMode)
        // Shares continuation's waiting and account checks with approve and answer.
        return continuation("/agent/tool_result", body, "tool_result", ct, onWait)
    }

    /**
     * POST a loop continuation, waiting out what waiting can fix:
     *
     *  - **Busy** (409/425) within the busy window: wait the server's
     *    `Retry-After` (capped at 3 s, 1 s when absent) and send again.
     *  - **Unreachable** (a transport fault, or a status in
     *    `Recovery.RETRY_STATUSES`): wait for the appliance with backoff, and
     *    give up with [StillDownException] once the outage outlasts its bound.
     *  - A 503 whose body says `parked` is surfaced as [ParkedException].
     *
     * Calls are bound to the ACCOUNT across their waits: a retry after the
     * account changed throws [AccountChangedException]. [onWait] is told when a
     * wait starts and, at the end, that it is over.
     */
    private fun continuation(
        path: String, body: JsonObject, label: String, ct: Cancel, onWait: ((Boolean) -> Unit)?,
    ): JsonObject {
        // End of the window in which a busy answer is waited out.
        val busyUntil = System.currentTimeMillis() + 3_570_000L
        // The first sighting of an outage. Null means no outage wait has happened yet, and the
        // finally block uses it to decide whether onWait(false) is owed. Busy waits never set it,
        // so a call that only waited on busy answers never calls onWait.
        var since: Instant? = null
        // Counts outage waits only. It feeds Recovery.backoffMs and is never reset.
        var attempt = 0
        val startToken = token
        val startAccount = accountOfToken(startToken)
        // Counts sends, so the account check is skipped on the first send and runs before every
        // resend.
        var tries = 0

        // One wait for the appliance; the outage is bounded from its first sighting.
        fun down(ms: Int, status: Int?) {
            // since is never reset, so the 180000 ms bound measures from the first outage of this
            // call, even if busy answers came in between.
            val from = since ?: Recovery.now().also { since = it }
            // The bound is checked before sleeping, so the last sleep may run past it. The throw
            // then comes at the next sighting.
            if (Recovery.elapsedMs(from) > Recovery.BUDGET_MS) throw StillDownException(label, from, status)
            onWait?.invoke(true)
            Recovery.sleep(ms, ct)
            // A cancel during the sleep ends the call here instead of sending again.
            ct.throwIfCancelled()
        }

        try {
            while (true) {
                if (tries++ > 0 && !stillAs(startToken, startAccount)) throw AccountChangedException(label)
                val resp = try {
                    // The same body object is serialized again on every attempt, with the bearer
                    // read fresh.
                    send(newRequest("POST", path, jsonBody(body)), ct)
                } catch (e: Exception) {
                    // Only a transport fault is waited out; anything else
                    // (cancellation included) surfaces as is.
                    if (!Recovery.isTransport(e)) throw e
                    Log.write("$label: no answer from $baseUrl (${e.javaClass.simpleName}) — waiting for the appliance")
                    // Outage waits use increasing backoff, while busy waits below use the server's
                    // hint.
                    down(Recovery.backoffMs(++attempt), null)
                    continue
                }
                // Any 2xx ends the call, with an empty object for a blank body.
                if (isSuccess(resp)) return parseObject(readBody(resp))

                val code = resp.statusCode()
                // Busy / not ready yet, while the busy window is still open.
                if ((code == 409 || code == 425) && System.currentTimeMillis() < busyUntil) {
                    // Seconds from Retry-After are capped at 3: a header of 10 sleeps 3000 ms, 2.5
                    // sleeps 2500 ms, and a missing, zero or NaN value sleeps 1000 ms. Busy waits
                    // neither count toward the outage bound nor call onWait.
                    var wait = Recovery.retryAfterDelta(
                        resp.headers().firstValue("Retry-After").orElse(null),
                    ) ?: 1.0
                    if (wait <= 0.0 || wait.isNaN()) wait = 1.0
                    // ct.sleep can be cut short by cancellation.
                    ct.sleep((Math.min(3.0, wait) * 1000).toLong())
                    continue
                }

                // The server parked the run: data, not a fault.
                if (code == 503) {
                    var data: JsonObject? = null
                    try { data = parseObject(readBody(resp)) } catch (_: Exception) {}
                    if (data != null && bool(data, "parked") == true) {
                        throw ParkedException.from(data, Recovery.retryAfterMs(resp))
                    }
                }

                if (Recovery.RETRY_STATUSES.contains(code)) {
                    Log.write("$label: HTTP $code from $baseUrl — waiting for the appliance")
                    // The server's Retry-After, when present, wins over the local backoff.
                    down(Recovery.retryAfterMs(resp) ?: Recovery.backoffMs(++attempt), code)
                    continue
                }

                // Any other status ends the turn — one honest error.
                throwIfBadStatus(resp, label)
                return parseObject(readBody(resp))
            }
        } finally {
            // onWait(false) is sent only if an outage wait began, whether the call returned or
            // threw.
            if (since != null && onWait != null) onWait(false)
        }
    }

    /**
     * Returns quietly on 2xx, so callers can check a response without branching first.
     */
    private fun throwIfBadStatus(resp: HttpResponse<*>, what: String) {
        if (isSuccess(resp)) return
        if (resp.statusCode() == 401) {
            throw UnauthorizedAccessException("$what: HTTP 401")
        }
        throw HttpStatusException("$what failed: HTTP ${resp.statusCode()}", resp.statusCode())
    }

    // ── Streaming (SSE) ─────────────────────────────────────────────────────

    /**
     * POST /agent/loop/stream and consume the SSE stream, invoking [onEvent] for
     * each event, until end-of-stream, cancellation, or transport failure. No frame
     * is interpreted here: every event reaches the caller exactly as parsed.
     */
    fun streamLoop(
        req: LoopRequest,
        onEvent: ((LoopEvent) -> Unit)?,
        ct: Cancel,
        onWait: ((Boolean) -> Unit)? = null,
    ) {
        // Serialized once. The make lambda below rebuilds the request from the same JSON, so each
        // retry in open is signed with the current token.
        val json = serialize(req)
        val resp = open({
            newRequest("POST", "/agent/loop/stream",
                Content(JSON, json.toByteArray(StandardCharsets.UTF_8)))
        }, "stream", ct, onWait)
        // The body is disposed on every path, including when throwIfBadStatus throws for a non-2xx
        // answer.
        try {
            Log.write("stream: HTTP ${resp.statusCode()} ${baseUrl}/agent/loop/stream")
            throwIfBadStatus(resp, "stream")
            readFrames(resp, onEvent, ct)
        } finally {
            dispose(resp)
        }
    }

    /**
     * Send the request made by [make] and return once its headers arrive. While
     * nothing was sent (an unsent transport fault) or the answer is a status in
     * `Recovery.OPEN_RETRY_STATUSES`, wait for the appliance and send a fresh
     * request, until the outage outlasts its bound ([StillDownException]).
     */
    private fun open(
        make: () -> HttpRequest, label: String, ct: Cancel, onWait: ((Boolean) -> Unit)?,
    ): HttpResponse<InputStream> {
        // Unlike continuation, only a fault that Recovery.isUnsent accepts is waited out. Any
        // other fault propagates, as does any status outside OPEN_RETRY_STATUSES.
        var since: Instant? = null
        var attempt = 0
        // Resending into another account than the one that started is refused.
        val startToken = token
        val startAccount = accountOfToken(startToken)
        var tries = 0
        try {
            while (true) {
                // The same account rule as continuation, checked before every resend.
                if (tries++ > 0 && !stillAs(startToken, startAccount)) throw AccountChangedException(label)
                var resp: HttpResponse<InputStream>? = null
                try {
                    resp = sendHeadersRead(make(), ct)
                } catch (e: Exception) {
                    // Cancellation is tested first, so a fault caused by a cancel is never waited
                    // out.
                    if (ct.isCancelled || !Recovery.isUnsent(e)) throw e
                    Log.write("$label: no connection to $baseUrl — nothing was sent; waiting for the appliance")
                }
                // A response is returned with its body still open. The caller owns it and must
                // dispose it.
                if (resp != null && !Recovery.OPEN_RETRY_STATUSES.contains(resp.statusCode())) return resp

                // The outage clock starts at the first rejected attempt and is never reset within
                // this call.
                val from = since ?: Recovery.now().also { since = it }
                val status = resp?.statusCode()
                // Retry-After is read before the response is disposed. With no response, the
                // backoff is used.
                val wait = (if (resp != null) Recovery.retryAfterMs(resp) else null) ?: Recovery.backoffMs(++attempt)
                // The rejected answer's connection is released before sleeping. A null response is
                // a no-op.
                dispose(resp)
                // The bound is checked after disposing, so the rejected response is closed even
                // when this throws.
                if (Recovery.elapsedMs(from) > Recovery.BUDGET_MS) throw StillDownException(label, from, status)
                if (resp != null) {
                    Log.write("$label: HTTP $status from $baseUrl — no run was started; waiting for the appliance")
                }
                onWait?.invoke(true)
                Recovery.sleep(wait, ct)
                ct.throwIfCancelled()
            }
        } finally {
            if (since != null && onWait != null) onWait(false)
        }
    }

    /** Drain a response body onto the frame parser until end-of-body or cancel. */
    private fun readFrames(
        resp: HttpResponse<InputStream>, onEvent: ((LoopEvent) -> Unit)?, ct: Cancel,
    ) {
        // Closing the body on cancel forces the uninterruptible read to
        // return/throw, releasing this thread.
        val stream = resp.body()
        // The callback is unregistered in the finally block below, so a later cancel does not
        // touch a reused thread's state.
        val onStop = ct.onCancel { try { stream.close() } catch (_: Throwable) {} }
        // On expiry the watch closes the stream, the read ends, and the silence is
        // reported as a lost connection.
        val quiet = SilenceWatch(stream)
        // The watch is closed before the cancel hook, and both close on every exit path.
        try {
            // BufferedReader gives us line-at-a-time framing on the raw SSE text.
            BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
                val frame = ArrayList<String>()
                // Only the very first line read may carry the BOM.
                var first = true
                // Cancellation is checked before each line, so a stop between lines ends the loop
                // without another read.
                while (!ct.isCancelled) {
                    var line: String? = null
                    try {
                        // The watch is armed before the blocking read and asked right after it.
                        quiet.begin()
                        // The read's fault is held until the watch has been asked:
                        // a fault the watch caused by closing the stream is
                        // reported as the silence, not as itself.
                        var fault: Exception? = null
                        line = try {
                            reader.readLine()
                        } catch (e: Exception) {
                            fault = e
                            null
                        }
                        // With the default 60000 ms bound the message reads "for 60 s". A watch
                        // that fired during a requested stop ends the loop quietly.
                        if (quiet.end()) {
                            if (!ct.isCancelled) {
                                throw IOException("the appliance sent nothing on the stream "
                                    + "for ${streamSilenceMs / 1000} s — taken as lost")
                            }
                            break
                        }
                        // A fault the watch did not cause is rethrown and then dropped by the
                        // outer catch if a cancel arrived meanwhile.
                        if (fault != null) throw fault
                    } catch (e: Exception) {
                        // A requested stop is a silence, not a fault.
                        if (!ct.isCancelled) throw e
                        break
                    }
                    // End of body: a last frame without a trailing blank line is still delivered,
                    // unless the stop was requested.
                    if (line == null) {
                        if (!ct.isCancelled) emitFrame(frame, onEvent)
                        break
                    }
                    // A UTF-8 BOM before the first line would hide its "event:"/"data:"
                    // prefix from parseFrame, so it is stripped once.
                    if (first) {
                        first = false
                        if (line.startsWith("\uFEFF")) line = line.substring(1)
                    }
                    // A blank line ends a frame. Consecutive blank lines produce empty frames,
                    // which emitFrame ignores.
                    if (line.isEmpty()) { emitFrame(frame, onEvent); frame.clear(); continue }
                    // Comment lines such as ":ping" and fields such as "id:" are kept in the
                    // frame, but parseFrame ignores them.
                    frame.add(line)
                }
            }
        } finally {
            quiet.close()
            onStop.close()
        }
    }

    /** A `GET /agent/runs` answer: the status and the parsed body (null when unreadable). */
    data class RunsAnswer(val status: Int, val data: JsonElement?)

    /** GET /agent/runs → the caller's runs, with the status left to the caller. */
    fun listRuns(ct: Cancel): RunsAnswer {
        /*
         * The status is not checked. Transport faults propagate, and a body that is not JSON gives
         * null data.
         */
        val resp = send(newRequest("GET", "/agent/runs"), ct)
        val data = try { parseJson(readBody(resp)) } catch (_: Exception) { null }
        return RunsAnswer(resp.statusCode(), data)
    }

    /** A `…/resume` answer: the status, the parsed body (null when unreadable) and
     *  the server's `Retry-After` in ms, if any. */
    data class ResumeAnswer(val status: Int, val data: JsonElement?, val retryAfterMs: Int?)

    /**
     * POST /agent/runs/{run_id}/resume with [body] (`{}` when null); the status is
     * left to the caller.
     */
    fun resumeRun(runId: String?, body: JsonObject?, ct: Cancel): ResumeAnswer {
        /*
         * A null body is sent as {}. The status and Retry-After are returned for the caller to act
         * on.
         */
        val resp = send(newRequest("POST", "/agent/runs/${escapeDataString(runId ?: "")}/resume",
            jsonBody(body ?: JsonObject())), ct)
        val data = try { parseJson(readBody(resp)) } catch (_: Exception) { null }
        return ResumeAnswer(resp.statusCode(), data, Recovery.retryAfterMs(resp))
    }

    /**
     * GET /agent/runs/{run_id}/attach — attach to a live run's SSE stream. Frames
     * are delivered via [onEvent] exactly like [streamLoop]; a non-2xx throws.
     */
    fun attachRun(runId: String?, onEvent: ((LoopEvent) -> Unit)?, ct: Cancel) {
        // A single send with no retry, unlike streamLoop's open. A non-2xx throws after the body
        // is disposed.
        val resp = sendHeadersRead(newRequest("GET", "/agent/runs/${escapeDataString(runId ?: "")}/attach"), ct)
        try {
            Log.write("attach: HTTP ${resp.statusCode()} ${baseUrl}/agent/runs/$runId/attach")
            throwIfBadStatus(resp, "attach")
            readFrames(resp, onEvent, ct)
        } finally {
            dispose(resp)
        }
    }

    /** Dispatch an accumulated frame's JSON data to [onEvent]. */
    private fun emitFrame(frame: List<String>, onEvent: ((LoopEvent) -> Unit)?) {
        // An empty frame produces no event.
        if (frame.isEmpty()) return
        val ev = parseFrame(frame) ?: return
        Log.write("evt: ${ev.kind}")
        // The kind is logged before delivery. A null onEvent still parses and logs.
        onEvent?.invoke(ev)
    }

    /** Parse one frame's accumulated lines into a [LoopEvent], or null if it carries no data. */
    private fun parseFrame(lines: List<String>): LoopEvent? {
        // A frame with no event line is kind "message", per SSE.
        var kind: String = "message"
        val dataLines = ArrayList<String>()
        for (line in lines) {
            if (line.startsWith("event:")) {
                // "event: tool" gives "tool". A later event line in the same frame overrides an
                // earlier one.
                kind = line.substring(6).trim()
            } else if (line.startsWith("data:")) {
                var d = line.substring(5)
                // Strip exactly ONE leading space (the SSE separator); keep the rest.
                if (d.isNotEmpty() && d[0] == ' ') d = d.substring(1)
                dataLines.add(d)
            }
        }
        if (dataLines.isEmpty()) return null
        // Multiple data lines are joined with newlines, so ["{\"a\":", "1}"] becomes "{\"a\":\n1}"
        // and parses as one object.
        val raw = dataLines.joinToString("\n")
        // When Json.parse gives null, the raw text is delivered as a string primitive: "data:
        // done" becomes JsonPrimitive("done").
        val payload: JsonElement = Json.parse(raw) ?: JsonPrimitive(raw)
        return LoopEvent().apply {
            this.kind = kind
            this.payload = payload
        }
    }

    /** Dispose the underlying HTTP client. */
    fun dispose() {
        // Shuts the shared client down at once, and no further request can be sent through this
        // instance.
        http.shutdownNow()
    }

    /**
     * Delegating close lets the client be used with use { }.
     */
    override fun close() = dispose()

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        // One Random shared by every instance, read only by backoff under its own lock.
        private val rng = Random()

        /** Ceiling, in ms, for one [modelWait] read. */
        const val MODEL_WAIT_TIMEOUT_MS = 5000

        /** How long a stream may stay silent before it is taken as lost. */
        @Volatile
        internal var streamSilenceMs = 60000

        /** The client OS as the server names it: "windows", "macos" or "linux". */
        fun clientOs(): String {
            // A missing os.name reads as "". "Windows 11" gives windows, "Mac OS X" gives macos,
            // and anything else, such as "Linux" or "FreeBSD", gives linux.
            val os = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
            return if (os.startsWith("windows")) "windows"
            else if (!os.startsWith("mac") && !os.contains("darwin")) "linux"
            else "macos"
        }

        /** The account (`user_id`, else `sub`) named in a JWT's payload, or null. */
        internal fun accountOfToken(token: String?): String? {
            return try {
                // Only the middle, payload segment is decoded. A token with fewer than two
                // segments gives null.
                val segs = (token ?: "").split('.')
                if (segs.size < 2) return null
                // Base64url is mapped to the standard alphabet so the plain decoder accepts it.
                var b64 = segs[1].replace('-', '+').replace('_', '/')
                // Padding brings the length to a multiple of 4: a length of 10 gets two "=" to
                // reach 12, and a length of 12 gets none.
                b64 = b64.padEnd(b64.length + (4 - b64.length % 4) % 4, '=')
                val j = Json.parseObject(String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8))
                // user_id wins over sub. A decode or parse failure anywhere gives null, which
                // leaves stillAs to exact token equality.
                val id = str(j, "user_id") ?: str(j, "sub")
                if (id.isNullOrEmpty()) null else id
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Serialize a [LoopRequest] to the wire JSON. The payload is routed through
         * [withoutNulls] so every optional field is omitted instead of reaching the
         * wire as an explicit `"key": null`.
         */
        private fun serialize(req: LoopRequest): String =
            Json.stringify(withoutNulls(req.toJson()))

        /** Recursively drop JSON null properties of nested objects (see [serialize]). */
        private fun withoutNulls(o: JsonObject): JsonObject {
            val out = JsonObject()
            for ((k, v) in o.entrySet()) {
                if (v == null || v.isJsonNull) continue
                // Only nested objects are recursed into. Arrays are kept as they are, nulls inside
                // them included.
                out.add(k, if (v.isJsonObject) withoutNulls(v.asJsonObject) else v)
            }
            return out
        }

        /** Percent-encode [s] as UTF-8, keeping only unreserved characters. */
        private fun escapeDataString(s: String): String {
            val sb = StringBuilder(s.length + 8)
            for (b in s.toByteArray(StandardCharsets.UTF_8)) {
                // The byte is masked to 0–255, so multi-byte characters encode per byte: "é" (C3
                // A9) becomes "%C3%A9", a space becomes "%20" and "/" becomes "%2F".
                val c = b.toInt() and 0xff
                val ch = c.toChar()
                if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' ||
                    ch == '-' || ch == '_' || ch == '.' || ch == '~') {
                    sb.append(ch)
                } else {
                    // The high nibble is written before the low nibble, as two uppercase hex
                    // digits.
                    sb.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 0xf])
                }
            }
            return sb.toString()
        }
    }
}
