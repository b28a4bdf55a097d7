/*
 * Carries a chat run through to its end. follow reads a run's event stream and repost resends a
 * stored tool-result round. Both return a RideNext, which settle turns into messages for the
 * conversation, and continueWith handles a result. That result may pause on an approval, a
 * question or client tools, or it ends with the final answer and "done". resumeOffered runs a run
 * that was offered for resuming. Every backend call first sets the token from
 * RideNext.loginFor(run). Work is dropped when accountEpoch moves while the token is refreshed.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

class ChatController {
    /**
     * Methods copy this into a local first, so the token they set and the call they make go to the
     * same instance even if the field is replaced meanwhile.
     */
    @Volatile private var client: BackendClient

    // The conversation the panel is showing.
    @Volatile private var convId: String

    // Bumped when the signed-in account is replaced; work begun under an older epoch is dropped.
    private val accountEpoch: AtomicInteger

    private val signOutHold: SignOutHold

    // Run ids this editor has started or followed; guarded by its own monitor.
    private val knownRuns: MutableSet<String>

    /**
     * Carries recovery state into rideOut; resumeOffered passes one with restart false and resume
     * set to the offered run id.
     */
    private class Trouble { var restart = false; var parked: ParkedException? = null; var since: Instant? = null; var cause: String? = null; var resume: String? = null }

    /**
     * Attaches to the run's stream and collects frames, then decides the outcome after the stream
     * ends or throws: result, stopped, error, or ride again.
     */
    private fun follow(conv: String, run: RunState, streamRunId: String): RideNext {
        val ct = run.cts
        var sawDone = false
        var final: JsonObject? = null
        var errored: JsonObject? = null
        var parked: ParkedException? = null
        var at = 0
        // Frames already delivered from this run's own buffer.
        val seen = run.seenInBuffer
        // A null login means the run's account is no longer the one signed in, so nothing is
        // attached.
        val lead = RideNext.loginFor(run) ?: return RideNext.accountChanged()
        val c = client
        c.setToken(lead)
        try {
            c.attachRun(streamRunId, { event: LoopEvent ->
                at = event.at
                event.frames.forEach { frame ->
                    if (frame.str("type") == "final") { sawDone = true; final = asObj(frame.get("result")); errored = null }
                    // An error counts only while no final has arrived, so a final always wins over
                    // errors in the same stream.
                    if (frame.str("type") == "error" && final == null && !sawDone) { errored = frame }
                }
            }, ct)
        } catch (e: UnauthorizedAccessException) {
            return refusedWhileRiding()
        } catch (e: Exception) {
            // A cancelled token reports a stop before any retry decision is made.
            if (ct.isCancelled) return RideNext.of("stopped")
            // The flag given to again is true only for a transport failure or a status of 500 or
            // more, so 503 gives true and 404 gives false.
            if (final == null) {
                // Without a final, only a transport failure or a server error is worth retrying.
                return RideNext.again(
                    Recovery.isTransport(e) || (e is HttpStatusException && e.status >= 500))
            }
            // fall through — the final has already landed
        }
        val fin = final
        if (fin != null) {
            run.finalSeen = true
            learnIds(run, fin)
            // via "attach" with bare false is what settle passes on as announced.
            return RideNext().apply { kind = "result"; data = fin; via = "attach"; bare = at == 0 }
        }
        if (ct.isCancelled) return RideNext.of("stopped")
        val pk = parked
        if (pk != null) {
            return RideNext.again(pk.reason != "model_unavailable", pk)
        }
        val err = errored
        if (err != null) {
            val et = str(err.get("error"))
            // A run the server cannot find is ridden again rather than shown as an error.
            if (et != null && Regex("run not found", RegexOption.IGNORE_CASE).containsMatchIn(et)) return RideNext.again()
            return RideNext().apply { kind = "error"; errorId = str(err.get("error_id")) }
        }
        // Reached when a final frame came but its result did not yield an object.
        if (sawDone) return RideNext().apply { kind = "error" }
        // The stream ended without a final or an error: ride again.
        return RideNext.again(true)
    }

    /**
     * Resends a stored tool-result round for the run, using the given request id or else the run's
     * last round.
     */
    private fun repost(conv: String, run: RunState, requestId: String?): RideNext {
        val round = run.roundOf(requestId ?: "")
            ?: run.lastRound?.let(run::roundOf)
            ?: return RideNext.again()
        // Sign in as the account this run began under.
        val lead = RideNext.loginFor(run) ?: return RideNext.accountChanged()
        val c = client
        c.setToken(lead)
        try {
            // The callback tells the panel when the call starts or stops reconnecting.
            val result = c.toolResult(round.requestId, round.results, round.mode, round.context,
                round.supervisor, run.cts) { on: Boolean -> postTo(conv, jobj("type" to "reconnecting", "value" to on)) }
            // A result that pauses on something this run has already handled is stale; ride again instead.
            val pauseIds = listOf(
                obj(result, "pending_approval").str("approval_id"),
                obj(result, "pending_client_tools").str("request_id"),
                obj(result, "pending_question").str("request_id"),
            )
            // Any non-empty pause id already in run.handled makes this result stale.
            if (pauseIds.any { !it.isNullOrEmpty() && run.handled.contains(it) }) {
                return RideNext.again()
            }
            learnIds(run, result)
            return RideNext().apply { kind = "result"; data = result; via = "repost" }
        } catch (e: CancellationException) { return RideNext.of("stopped") }
        catch (e: ParkedException) {
            // A parked reason of model_unavailable passes false; any other reason passes true,
            // with the exception attached.
            return RideNext.again(e.reason != "model_unavailable", e)
        }
        catch (e: StillDownException) { return RideNext.again(true) }
        catch (e: UnauthorizedAccessException) { return refusedWhileRiding() }
        catch (e: AccountChangedException) {
            Log.write("repost: ${messageOf(e)}")
            return RideNext.accountChanged()
        } catch (e: Exception) {
            // A round the server no longer knows (404) or no longer shows this caller (403) is gone, not failed.
            val gone = e is HttpStatusException && (e.status == 404 || e.status == 403)
            // 404 and 403 mean the round is gone, so the run is ridden again instead of ending in
            // a local tool error.
            if (gone) return RideNext.again()
            return RideNext().apply { kind = "error"; message = "Local tool execution failed: ${messageOf(e)}" }
        }
    }

    /**
     * Returns true only when the run stays alive waiting on the user or on tools, as for an offer
     * or a pause from continueWith; every other path returns false.
     */
    private fun settle(conv: String, run: RunState?, epoch: Int, next: RideNext, tracePos: Int): Boolean {
        when (next.kind) {
            "result" -> return continueWith(
                conv, run, epoch, next.data, tracePos, next.via == "attach" && !next.bare)
            "offer" -> {
                run?.offer = next.runId
                postTo(conv, jobj("type" to "resumeOffer", "runId" to next.runId))
                return true
            }
            "error" -> {
                val message = next.message
                if (!message.isNullOrEmpty()) postTo(conv, jobj("type" to "error", "message" to next.message))
                else {
                    postTo(conv, jobj("type" to "endedUnexpectedly", "errorId" to next.errorId))
                    postTo(conv, jobj("type" to "done"))
                }
                return false
            }
            "stopped" -> {
                // Report the end only for a stop this run still owns.
                if (run != null && run.stopRequested && runFor(conv) === run) {
                    postTo(conv, jobj("type" to "event", "kind" to "think", "payload" to "(stopped)"))
                    postTo(conv, jobj("type" to "done"))
                }
                return false
            }
        }
        // Kinds the when does not handle end up here; restart is reported before cause, and the
        // generic ending comes last.
        if (next.restart) {
            postTo(conv, jobj("type" to "taskGone", "text" to
                "The server did not pick this task back up within 3 minutes, so it has stopped. Send it again to start over."))
            postTo(conv, jobj("type" to "done"))
        } else if (!next.cause.isNullOrEmpty()) {
            postTo(conv, jobj("type" to "error", "message" to next.cause))
        } else {
            postTo(conv, jobj("type" to "endedUnexpectedly", "errorId" to null))
            postTo(conv, jobj("type" to "done"))
        }
        return false
    }

    /**
     * Checks the result in a fixed order: approval, then question, then client tools. Only when
     * none is pending does it post the final answer and "done".
     */
    private fun continueWith(
        conv: String, run: RunState?, epoch: Int, r: JsonObject?, tracePos: Int, announced: Boolean,
    ): Boolean {
        val tr = arr(r, "trace")
        postAnnouncements(r, conv, tracePos)
        val pa = r?.get("pending_approval")
        if (pa != null && !pa.isJsonNull) {
            run?.pending = pa
            postTo(conv, jobj("type" to "pending", "approval" to pa))
            return true
        }
        val pq = obj(r, "pending_question")
        if (pq != null) {
            run?.question = pq
            postTo(conv, jobj("type" to "question", "question" to pq))
            return true
        }
        val pct = r?.get("pending_client_tools")
        if (pct != null && !pct.isJsonNull) {
            // A missing or non-integer cursor counts as the whole current trace.
            val cursor = r?.get("trace_cursor")?.let { c ->
                if (c.isJsonPrimitive && c.asJsonPrimitive.isNumber && c.asString.matches(WHOLE_NUMBER))
                    c.asInt
                else tr?.size() ?: 0
            } ?: (tr?.size() ?: 0)
            // Without a run, client tools run in "ask" mode.
            val ct = runClientTools(asObj(pct) ?: JsonObject(), run?.mode ?: "ask", cursor, epoch, announced, conv, run?.meta, run)
            return ct
        }
        val finStr = str(r?.get("final_reasoning"))?.trim() ?: ""
        // Thinking text, then the final.
        if (finStr.isNotEmpty()) postTo(conv, jobj("type" to "event", "kind" to "think", "payload" to finStr))
        val ans = str(r?.get("answer"))
        if (!ans.isNullOrEmpty()) recordAnswerFor(conv, ans, r, run?.meta)
        postTo(conv, jobj("type" to "event", "kind" to "final", "payload" to r))
        ackRendered(conv, r)
        postTo(conv, jobj("type" to "done"))
        return false
    }

    /**
     * Acts only when runId is the offer still held by the run the panel is showing; the offer is
     * cleared before the work starts.
     */
    private fun resumeOffered(runId: String) {
        val conv = convId
        val run = runFor(conv)
        if (run != null && runId.isNotEmpty() && run.offer == runId) {
            val epoch = accountEpoch.get()
            run.offer = null
            client.setToken(TokenStore.get())
            ensureFreshToken()
            // The account changed while the token was refreshed.
            if (epoch != accountEpoch.get()) return
            signOutHold.runStarted()
            postTo(conv, jobj("type" to "running", "value" to true))
            var kept = false
            try {
                firstAwait()
                val next = rideOut(conv, run, epoch, Trouble().apply { restart = false; resume = runId })
                kept = settle(conv, run, epoch, next, 0)
            } catch (e: Exception) {
                postTo(conv, jobj("type" to "error", "message" to messageOf(e)))
            } finally {
                // Only the run still current clears the running flag; it is ended only if nothing
                // kept it waiting.
                if (runFor(conv) === run) {
                    postTo(conv, jobj("type" to "running", "value" to false))
                    if (!kept && run.pending == null && run.offer == null) endRun(conv)
                }
                runStoppedWorking()
            }
        }
    }

    // True only the first time a non-empty run id is seen.
    private fun knowRun(id: String?): Boolean {
        if (id.isNullOrEmpty()) return false
        // Set.add is true only when the id was absent, so two threads adding the same id get one
        // true.
        return synchronized(knownRuns) { knownRuns.add(id) }
    }

    companion object {
        /**
         * An optional minus and digits only, so "-2" matches and "2.0" does not.
         */
        private val WHOLE_NUMBER = Regex("-?\\d+")
    }
}
