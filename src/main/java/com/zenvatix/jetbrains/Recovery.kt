/*
 * Holds the pure rules the JetBrains client uses to recover from an interruption: backoff lengths,
 * Retry-After hints, sorting errors into unsent or transport failures, and choosing the next step
 * from a listing of runs. The callers own the loop. They time waits with elapsedMs and backoffMs,
 * sleep through the swappable sleep, and ask decide for the next step. Because now and sleep are
 * volatile function fields, tests can swap both for the whole object at once.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpResponse
import java.nio.channels.UnresolvedAddressException
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

/**
 * How the JetBrains client waits out an interruption — the pure, testable core.
 *
 * [decide] never retries anything itself: it only reads one listing of runs and says what to do next.
 *
 * [now] and [sleep] are injectable, so the waits can be driven without a real clock.
 */
object Recovery {

    /** Statuses that say only "not this instant". */
    val RETRY_STATUSES: Set<Int> = hashSetOf(429, 502, 503, 504)

    /** The statuses an open may be repeated on. Narrower than [RETRY_STATUSES]. */
    val OPEN_RETRY_STATUSES: Set<Int> = hashSetOf(429, 502, 503)

    /** The open budget, in milliseconds. */
    const val BUDGET_MS: Int = 180_000

    /**
     * Ceiling for backoffMs, so no single poll wait runs past ten seconds.
     */
    const val POLL_MAX_MS: Int = 10_000
    /**
     * Ceiling for both retryAfterMs overloads, so a large server hint is cut down to thirty
     * seconds rather than rejected.
     */
    const val RETRY_AFTER_CAP_MS: Int = 30_000

    /** Clocks, injectable. The sleep is cancellable: a cancelled wait simply ends. */
    @Volatile
    var now: () -> Instant = { Instant.now() }

    /**
     * The default passes each wait to the Cancel handle and swallows CancellationException, so a
     * cancelled wait returns normally and the caller's loop checks its own state next.
     */
    @Volatile
    var sleep: (Int, Cancel) -> Unit = { ms, ct ->
        try {
            // A negative wait is clamped to zero rather than passed on.
            ct.sleep(ms.coerceAtLeast(0))
        } catch (e: CancellationException) {
            // Cancelled mid-wait; the backoff simply ends.
        }
    }

    /** 1s then 2s, 4s … up to 10s. */
    fun backoffMs(attempt: Int): Int {
        // Attempt 1 gives shift 0 and 1000 ms, and attempt 3 gives 4000 ms. Attempt 5 would give
        // 16000 and is capped to 10000. Attempt 0 or below also gives 1000. Clamping the shift at
        // 10 keeps 1000 shl shift within Int range.
        val shift = (attempt - 1).coerceIn(0, 10)
        return minOf(POLL_MAX_MS, 1000 shl shift)
    }

    /** How long a budget has already spent. */
    fun elapsedMs(since: Instant): Double =
        Duration.between(since, now()).toNanos() / 1_000_000.0

    /**
     * Retry-After in milliseconds, capped at [RETRY_AFTER_CAP_MS], or null when absent or unreadable.
     * Both forms of RFC 7231 §7.1: delta-seconds "25", and an HTTP-date "Wed, 21 Oct 2015 07:28:00 GMT".
     */
    fun retryAfterMs(resp: HttpResponse<*>?): Int? {
        // Only the first Retry-After value is read, and surrounding spaces are trimmed before
        // either form is tried.
        val ra = resp?.headers()?.firstValue("Retry-After")?.orElse(null)?.trim()
        if (ra.isNullOrEmpty()) return null
        // The delta-seconds form is tried first, and the HTTP-date form is parsed only when that
        // returns null. An unparseable date ends the call with null.
        val s: Double = retryAfterDelta(ra) ?: run {
            val date = try {
                ZonedDateTime.parse(ra, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
            } catch (e: Exception) {
                return null
            }
            // Seconds from now until the date. A date already past gives a negative value, which
            // the next check turns into null.
            Duration.between(now(), date).toMillis() / 1000.0
        }
        if (s.isNaN() || s < 0) return null
        // "25" becomes 25000 ms, and "60" becomes 60000, which is capped to 30000.
        return minOf(RETRY_AFTER_CAP_MS.toDouble(), s * 1000).toInt()
    }

    /**
     * The delta-seconds form of RFC 7231 §7.1: a bare run of decimal digits, nothing else. Anything
     * else — "abc", "0x10", "1e3", "-5", "5.5" — is not a delta and must not become one.
     *
     * The digit check is done by hand because it is the point. `Double.parse` accepts hex and
     * exponent notation and the integer parsers take a sign, so running the header through one of
     * them would quietly accept punctuation the spec does not allow.
     *
     * Internal and string-typed so the grammar can be tested directly rather than reached for
     * through a mocked response.
     */
    internal fun retryAfterDelta(header: String?): Double? {
        val ra = header?.trim()
        if (ra.isNullOrEmpty()) return null
        // More than ten characters is rejected before parsing. Ten digits can still exceed
        // Int.MAX_VALUE, which the later check catches.
        if (ra.length > 10) return null
        // This rejects any sign, dot or letter, so "-5", "5.5" and "1e3" all return null here.
        if (!ra.all { it in '0'..'9' }) return null
        val seconds = ra.toLongOrNull() ?: return null
        // Past this the value could not name a real gap anyway, and the caller caps it down to
        // RETRY_AFTER_CAP_MS the moment it is handed one.
        if (seconds > Int.MAX_VALUE) return null
        return seconds.toDouble()
    }

    /** The same hint given as a JSON number of seconds. */
    fun retryAfterMs(seconds: JsonElement?): Int? {
        // Only a JSON number is accepted, so the string "25" returns null. A value of 2.5 becomes
        // 2500 ms.
        if (seconds == null || !seconds.isJsonPrimitive || !seconds.asJsonPrimitive.isNumber) return null
        val s = try {
            seconds.asDouble
        } catch (e: Exception) {
            return null
        }
        if (s.isNaN() || s < 0) return null
        return minOf(RETRY_AFTER_CAP_MS.toDouble(), s * 1000).toInt()
    }

    /** True only when a request never left this machine, so repeating it cannot double anything. */
    fun isUnsent(e: Throwable?): Boolean {
        // Walks the whole cause chain, so a connect failure wrapped in other exceptions still
        // counts as unsent.
        var c = e
        while (c != null) {
            when (c) {
                is ConnectException,
                is NoRouteToHostException,
                is HttpConnectTimeoutException,
                is UnknownHostException,
                is UnresolvedAddressException -> return true
                else -> c = c.cause
            }
        }
        return false
    }

    /** True for an error the engine never answered: our own cancellation is never a transport fault. */
    fun isTransport(e: Throwable?): Boolean {
        // Also walks the cause chain, but the first match decides. A status or cancellation found
        // above an IOException makes the result false.
        var c = e
        while (c != null) {
            when (c) {
                // Checked before the IOException case: a status is an answer, and cancellation
                // is not a failure either.
                is HttpStatusException, is CancellationException -> return false
                is HttpRequestException, is IOException -> return true
                else -> c = c.cause
            }
        }
        return false
    }

    /**
     * Decides how to recover from one listing of this client's interrupted and in-flight runs.
     * Scoped to the [ids] this client started — never a neighbour's run. Pure, so every branch
     * can be tested from a fixture. [canRepost] allows re-registering the tools of a parked pause.
     */
    internal fun decide(
        listing: JsonElement?,
        ids: Iterable<String>?,
        finalSeen: Boolean,
        canRepost: Boolean,
        pausesAsked: Iterable<String>? = null,
        reposted: Iterable<String>? = null,
    ): RecoveryDecision {
        // A listing with no readable runs array returns a wait that reports nothing of ours as
        // listed.
        val runs = arr(asObj(listing), "runs")
            ?: return RecoveryDecision.wait(false, "the listing is not readable")
        // Null or empty ids are dropped, so a null ids gives an empty set, no run matches, and the
        // result is a wait with "not listed".
        val want = ids?.filter { !it.isNullOrEmpty() }?.toHashSet() ?: hashSetOf()
        // A run is ours if either its run_id or its loop_run_id is wanted. A missing field reads
        // as "", which is never in want.
        val mine = objects(runs)
            .filter { want.contains(s(it, "run_id") ?: "") || want.contains(s(it, "loop_run_id") ?: "") }

        // 1. Interrupted: resume the run. A run that stopped because its model was unavailable
        //    is only offered, never resumed without the user choosing to.
        mine.firstOrNull { s(it, "state") == "interrupted" && bool(it, "resumable") == true }?.let {
            val why = "listed interrupted (${s(it, "reason") ?: "crash"})"
            // Only the reason model_unavailable leads to offer. Any other reason, or none, leads
            // to resume.
            return if (s(it, "reason") == "model_unavailable") {
                RecoveryDecision.of("offer", s(it, "run_id"), why)
            } else {
                RecoveryDecision.of("resume", s(it, "run_id"), why)
            }
        }
        // 2. A loop parked on a pause of ours: re-register the tools, when allowed and never for
        //    a request already reposted.
        val resent = (reposted ?: emptyList()).filterNotNull().filter { it.isNotEmpty() }.toHashSet()
        // The steps run in priority order, and the first match returns. A repost therefore wins
        // over attaching to a live run.
        mine.firstOrNull {
            s(it, "state") == "awaiting_client_tools" &&
                !s(it, "request_id").isNullOrEmpty() && canRepost && !resent.contains(s(it, "request_id"))
        }?.let {
            return RecoveryDecision().apply {
                kind = "repost"
                runId = s(it, "run_id")
                requestId = s(it, "request_id")
                why = "listed awaiting this client's tools"
            }
        }
        // 3. A running run we never saw finish: re-attach and read its final.
        val live = mine.filter { at(it, "state") == null || s(it, "state") == "live" }
        live.firstOrNull { bool(it, "done") != true }?.let {
            return RecoveryDecision.of("attach", s(it, "run_id"), "listed live")
        }
        // 4. A run that finished while we were away: attach when this client never read its final.
        live.firstOrNull { bool(it, "done") == true && !finalSeen }?.let {
            return RecoveryDecision.of("attach", s(it, "run_id"), "listed finished, its final never read here")
        }
        // 5. A loop awaiting this client's tools: attach and ask for them, once per pause.
        val asked = (pausesAsked ?: emptyList()).filterNotNull().filter { it.isNotEmpty() }.toHashSet()
        for (e in mine) {
            if (s(e, "state") != "awaiting_client_tools") continue
            // When run_id is absent, loop_run_id is used, so a loop entry can still be attached.
            val runId = s(e, "run_id") ?: s(e, "loop_run_id")
            // The pause key is request_id, or else the run id. Keeping it out of pausesAsked means
            // each pause is asked for at most once.
            val pause = s(e, "request_id") ?: runId
            if (runId != null && !asked.contains(pause)) {
                val d = RecoveryDecision.of(
                    "attach",
                    runId,
                    "listed awaiting this client's tools, which never reached it — asking for them",
                )
                d.pause = pause
                return d
            }
        }
        // 6. Nothing to recover from this listing: wait.
        return RecoveryDecision.wait(mine.isNotEmpty(), if (mine.isNotEmpty()) "listed only as what this client already read" else "not listed")
    }

    /**
     * An empty string, a non-string or a missing key all read as null, so they all count as absent
     * in decide.
     */
    private fun s(o: JsonObject, k: String): String? {
        val e = at(o, k) ?: return null
        return if (e.isJsonPrimitive && e.asJsonPrimitive.isString && e.asString.isNotEmpty()) e.asString else null
    }
}
