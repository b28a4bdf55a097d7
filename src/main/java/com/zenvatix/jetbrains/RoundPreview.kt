/*
 * Polls the run listing with growing delays until the given run appears live. It then attaches
 * once and forwards only token events, and only while neither the cancel token nor over() says to
 * stop. follow returns silently on cancellation, when over() is true, after attach returns, or on
 * any thrown error.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

/**
 * Follows a round that streams after the send has already come back, reading the answer in
 * once the server lists it as live.
 */
internal object RoundPreview {

    /** Delays of the first listing polls; later polls wait [laterMs]. */
    internal var waitsMs: IntArray = intArrayOf(150, 250, 400, 700, 1_000)

    internal var laterMs: Int = 1_500

    /**
     * Waits for `runId` to show up listed and live, then attaches and reports its tokens.
     */
    internal fun follow(
        runId: String?,
        listRuns: (Cancel) -> Pair<Int, JsonElement?>,
        attach: (String?, (LoopEvent) -> Unit, Cancel) -> Unit,
        showToken: (JsonElement) -> Unit,
        over: () -> Boolean,
        ct: Cancel,
    ) {
        var i = 0
        try {
            while (true) {
                // The i-th wait comes from waitsMs until the array runs out, then laterMs repeats:
                // 150, 250, 400, 700, 1000, 1500, 1500 ms and so on.
                ct.sleep(if (i < waitsMs.size) waitsMs[i] else laterMs)
                i++
                if (ct.isCancelled() || over()) return

                // An unreadable list counts as a miss and is polled again.
                val live = try {
                    val (status, body) = listRuns(ct)
                    status == 200 && isListedLive(body, runId)
                } catch (e: CancellationException) {
                    return
                } catch (_: Exception) {
                    false
                }
                // This is checked again because the listing call may last long enough for the
                // round to end or be cancelled.
                if (ct.isCancelled() || over()) return

                if (live) {
                    attach(runId, { ev ->
                        if (!ct.isCancelled() && !over() && ev.kind == "token") {
                            ev.payload?.let(showToken)
                        }
                    }, ct)
                    return
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Whether `runId` is listed with `done` set to false and no `state`. A missing or non-boolean
     * `done` counts as a miss.
     */
    internal fun isListedLive(data: JsonElement?, runId: String?): Boolean {
        val runs = (data as? JsonObject)?.get("runs") as? JsonArray ?: return false
        // A null or empty runId can never match, so the result is false even when runs are listed.
        if (runId.isNullOrEmpty()) return false
        for (t in runs) {
            val r = t as? JsonObject ?: continue
            val id = r.get("run_id")
            val done = r.get("done")
            val state = r.get("state")
            // For example, {"run_id": runId, "done": false} matches. Adding "state": "x", or
            // giving done as the string "false", does not.
            if (id != null && id.isJsonPrimitive && id.asJsonPrimitive.isString && id.asString == runId &&
                done != null && done.isJsonPrimitive && done.asJsonPrimitive.isBoolean && !done.asBoolean &&
                (state == null || state.isJsonNull)
            ) return true
        }
        return false
    }
}
