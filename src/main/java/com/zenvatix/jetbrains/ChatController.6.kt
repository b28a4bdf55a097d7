/*
 * Runs chat rounds against the backend and turns their responses into messages for the UI, while
 * background workers report model waits and progress. whileModelWait and whileRoundPreviewed wrap
 * one blocking round call. Each starts a Bg.run worker that polls the client until the round
 * returns, the run stops or is cancelled, the account epoch moves, or the conversation gets a
 * different run. approve takes the open conversation's run, clears its card or question, sends the
 * reply, then routes the response to a new card, a question, client tools or a final answer.
 * dictation transcribes audio and posts the text.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/*
 * This file holds one section of ChatController, the class that drives a chat
 * conversation. The section covers waiting on the model, announcing events,
 * answering approval and question prompts, and dictation. The members that this
 * section calls but does not declare are listed here:
 *
 *   private fun runFor(conv: String): RunState?
 *   private fun endRun(conv: String)
 *   fun post(msg: JsonObject?)
 *   private fun postTo(conv: String, msg: JsonObject)
 *   private fun firstAwait()
 *   private fun runStoppedWorking()
 *   private fun recordFollowupFor(conv: String, frame: JsonElement)
 *   private fun rideOut(conv: String, run: RunState?, epoch: Int, t: Trouble): RideNext
 *   private fun settle(conv: String, run: RunState?, epoch: Int, next: RideNext, tracePos: Int): Boolean
 *   private fun runClientTools(req: JsonObject, mode: String, tracePos: Int, epoch: Int, announced: Boolean, conv: String?, meta: JsonObject?, run: RunState?): Boolean
 *   private fun recordAnswerFor(conv: String, answer: String, obj: JsonObject?, meta: JsonObject?)
 *   private fun ensureFreshToken()
 *
 * Nested types used here, declared in other parts: ModelWaitWatch, RideNext,
 * RunState, SignOutHold.
 */
class ChatController(
    @Volatile private var client: BackendClient
) {
    /**
     * approve reads this once at its start and uses that conversation throughout; ackRendered
     * compares against it to skip acks for conversations that are no longer open.
     */
    @Volatile
    private var convId = UUID.randomUUID().toString()
    /**
     * Work captures this value when it starts and compares it again later. A different value means
     * the signed-in account changed, so workers stop and approve drops what it would have sent or
     * shown.
     */
    private val accountEpoch = AtomicInteger()
    private val signOutHold = SignOutHold()
    /**
     * Counts approve calls that have passed the epoch check and not yet finished. With two
     * overlapping approvals, the first to finish takes it from 2 to 1 and posts nothing; the
     * second takes it to 0 and posts running=false.
     */
    private val approvesInFlight = AtomicInteger()

    companion object {
        // How long the model may hold a round before the wait is shown, and how
        // often it is asked again after that, in milliseconds.
        @Volatile
        private var modelWaitFirstMs = 3000
        // With the defaults, a watched round is first polled about 3 s in, then every 10 s (13 s,
        // 23 s, and so on). Previews also use this interval. Both fields are volatile, so each
        // loop reads the current value before its next sleep.
        @Volatile
        private var modelWaitEveryMs = 10000

        // A dictation language is a two- or three-letter lowercase code.
        private val LANGUAGE_RULE = Regex("^[a-z]{2,3}$")
    }

    // What went wrong in a round, and what it takes to pick the run up again.
    private class Trouble {
        /**
         * Instances come from Companion.troubleOf for an exception thrown by a round. approve
         * hands one to rideOut; when troubleOf returns null, the exception is rethrown instead.
         */
        var restart = false
        var parked: ParkedException? = null
        var since: Instant? = null
        var cause: String? = null
        var resume: String? = null
    }

    // Runs one round while a watcher reports whether the model is still
    // holding it; the watcher ends with the round.
    private fun whileModelWait(conv: String, run: RunState?, epoch: Int, round: () -> JsonObject): JsonObject {
        // Null when there is no live run to watch; the safe call in the finally covers that case.
        val watch = watchModelWait(conv, run, epoch)
        try {
            firstAwait()
            return round()
        } finally {
            // The watcher stops in the finally, so it ends whether the round returns or throws.
            watch?.end()
        }
    }

    // Runs one round while a background worker previews the run's progress.
    // Without a live run id the round simply runs on its own.
    private fun whileRoundPreviewed(conv: String, run: RunState?, epoch: Int, round: () -> JsonObject): JsonObject {
        val rid = run?.runId
        // In this case no worker starts, so neither preview nor previewEnd messages can appear.
        if (run == null || rid.isNullOrEmpty() || run.stopRequested || run.cts.isCancelled) {
            firstAwait()
            return round()
        }
        // gate, ended and posted are shared by the worker thread and this method's finally. They
        // are only read or written while holding gate.
        val gate = Any()
        val ended = Ref.BooleanRef()
        val posted = Ref.IntRef()
        // Cancelled with the run, or on its own once the round is over.
        val cts = Cancel.linked(run.cts)
        // The last test catches the conversation having moved to a different run, even while this
        // run still goes on.
        val over = { run.stopRequested || run.cts.isCancelled || epoch != accountEpoch.get() || runFor(conv) != run }
        Bg.run {
            try {
                var from = 0
                while (!over()) {
                    // Sleeping first means the first preview request comes one full interval (10 s
                    // by default) after the round starts.
                    cts.sleep(modelWaitEveryMs)
                    if (over()) break
                    // A null preview posts nothing and keeps the same cursor for the next request.
                    val preview = client.preview(rid, from, cts) ?: continue
                    // Nothing is posted once the round has ended.
                    synchronized(gate) {
                        if (ended.element) return@run
                        postTo(conv, jobj("type" to "preview", "payload" to preview))
                        posted.element++
                    }
                    // Advances the cursor to the returned trace_cursor. For example, 12 makes the
                    // next request start from 12. When the field is missing or not a whole number,
                    // the previous position is kept.
                    from = Companion.wholeNumber(preview.get("trace_cursor")) ?: from
                }
            } catch (e: Exception) {
            }
        }
        try {
            firstAwait()
            return round()
        } finally {
            // Under the same lock: whatever the worker is mid-send finishes
            // first, so nothing can be posted after the round has answered.
            synchronized(gate) {
                ended.element = true
                // previewEnd is only sent when at least one preview reached the UI and the run was
                // not stopped or cancelled.
                if (posted.element > 0 && !run.stopRequested && !run.cts.isCancelled) {
                    postTo(conv, jobj("type" to "previewEnd"))
                }
            }
            try {
                // Errors from cancel are ignored so they cannot replace the round's result or its
                // exception.
                cts.cancel()
            } catch (e: Exception) {
            }
        }
    }

    // Starts a background poll of the model wait for the run's latest id.
    // Returns null when there is no live run to watch.
    private fun watchModelWait(conv: String, run: RunState?, epoch: Int): ModelWaitWatch? {
        // Prefers the newest alternate id. With altIds [a, b] the poll uses b; with none it uses
        // runId.
        val rid = run?.let { (it.altIds.lastOrNull() ?: it.runId) }
        if (run == null || rid.isNullOrEmpty() || run.stopRequested || run.cts.isCancelled) return null
        val watch = ModelWaitWatch(run.cts) { waiting, waitedS ->
            post(jobj("type" to "modelWait", "waiting" to waiting, "conversation_id" to conv, "waited_s" to waitedS))
        }
        // Returns at once; the poll runs on a background thread until one of its exits.
        Bg.run { pollModelWait(watch, rid, run, epoch) }
        return watch
    }

    /**
     * The first sleep uses modelWaitFirstMs and later ones modelWaitEveryMs. The loop ends when
     * the epoch moves, the run is stopped, the client returns null, or any exception occurs, such
     * as a failed call or the watch token being cancelled.
     */
    private fun pollModelWait(watch: ModelWaitWatch, rid: String, run: RunState, epoch: Int) {
        var wait = modelWaitFirstMs
        while (true) {
            try {
                watch.token.sleep(wait)
                if (epoch != accountEpoch.get() || run.stopRequested) return
                wait = modelWaitEveryMs
                val w = client.modelWait(rid, watch.token) ?: return
                // Checked again: the account may have changed during the call.
                if (epoch != accountEpoch.get()) return
                val on = w.get("waiting")
                val s = (w.get("waited_s"))
                // waiting is only true for a JSON boolean true, so a string "true" reports false.
                // A missing or non-whole waited_s is reported as 0.
                watch.say(
                    on != null && on.isJsonPrimitive && on.asJsonPrimitive.isBoolean && on.asBoolean,
                    Companion.wholeNumber(s) ?: 0
                )
            } catch (e: Exception) {
                return
            }
        }
    }

    // Posts the announcements in the response's trace from position `from` on.
    private fun postAnnouncements(resp: JsonObject?, conv: String, from: Int) {
        for (a in Announcements.inTrace(resp, from, Announcements.from(resp))) {
            // Followups are recorded for the conversation before they are posted, so the record
            // exists by the time the UI gets the event.
            if (a.kind == "followup") recordFollowupFor(conv, a.payload)
            postTo(conv, jobj("type" to "event", "kind" to a.kind, "payload" to a.payload))
        }
    }

    // Tells the backend the answer's turn has been shown, but only when it
    // belongs to the conversation that is open.
    private fun ackRendered(conv: String, obj: JsonObject?) {
        val id = Companion.turnId(obj?.get("assistant_turn_id"))
        // The client is captured before the background call, so the ack goes through the client
        // that was current at this moment.
        val c = client
        if (id != null && conv == convId) Bg.run { c.ackTurn(conv, id) }
    }

    /**
     * Builds the answer payload and sends it through approve, using the request id as the approval
     * id; missing ids become empty strings. A non-blank other text wins and is trimmed. Otherwise
     * choice becomes an array of the labels Companion.str could read, which is empty when choice
     * is null.
     */
    private fun answer(requestId: String?, questionId: String?, choice: JsonArray?, other: String?, approvalMode: String?) {
        val a = jobj("request_id" to (requestId ?: ""), "question_id" to (questionId ?: ""))
        if (!other.isNullOrBlank()) {
            a.addProperty("other", other.trim())
        } else {
            val arr = JsonArray()
            (choice ?: JsonArray()).forEach {
                val label = Companion.str(it)
                if (label != null) arr.add(label)
            }
            a.add("choice", arr)
        }
        approve(requestId ?: "", null, approvalMode, a)
    }

    // Sends an approval, or an answer to a question, for the open conversation's
    // run and shows what the run does next.
    private fun approve(
        approvalId: String,
        approvalsObj: JsonObject?,
        approvalMode: String?,
        answer: JsonObject? = null,
        always: List<String>? = null
    ) {
        val conv = convId
        val epoch = accountEpoch.get()
        val cr = runFor(conv)
        val question = cr?.question
        val card = cr?.pending
        // The card or question is cleared before anything is sent; the copies kept in card and
        // question let putBack restore them.
        if (cr != null) {
            cr.pending = null
            cr.question = null
        }

        // Puts the card or question back on the run when nothing was sent.
        fun putBack() {
            // Restores nothing if the account changed or the conversation now has a different run.
            // A card takes priority over a question.
            if (cr == null || epoch != accountEpoch.get() || runFor(conv) != cr) return
            if (card != null) {
                cr.pending = card
                postTo(conv, jobj("type" to "pending", "approval" to card))
            } else if (question != null) {
                cr.question = question
                postTo(conv, jobj("type" to "question", "question" to question))
            }
        }

        ensureFreshToken()
        // Returns before the in-flight counter or the running message are touched.
        if (epoch != accountEpoch.get()) return
        // The counter goes up before running=true is posted; the finally always brings it back
        // down.
        approvesInFlight.incrementAndGet()
        var roundAnswered = false
        signOutHold.runStarted()
        postTo(conv, jobj("type" to "running", "value" to true))
        try {
            val approvals = LinkedHashMap<String, Boolean>()
            if (approvalsObj != null) {
                for ((name, value) in approvalsObj.entrySet()) {
                    // Boolean values are kept as they are. Other values count as true only if
                    // their text equals "true" in any case: "TRUE" gives true, while 1 or an
                    // object gives false.
                    approvals[name] = if (value.isJsonPrimitive && value.asJsonPrimitive.isBoolean) value.asBoolean
                    else (if (value.isJsonPrimitive) value.asString else value.toString()).equals("true", ignoreCase = true)
                }
            }
            val login = if (cr != null) RideNext.loginFor(cr) else TokenStore.get()
            // The finally block still runs on this return, so the counter is decremented and
            // running=false can be posted.
            if (cr != null && login == null) {
                Log.write("approve: not sent \u2014 the account signed in here is not the one that started the task")
                postTo(
                    conv, jobj(
                        "type" to "error",
                        "message" to (if (answer != null) "Your answer" else "Your approval") +
                            " was not sent: the account signed in here is not the one that started this task."
                    )
                )
                putBack()
                return
            }
            val c = client
            // The run's own login is set on the client before the call, so the reply goes out
            // under the account that started the run.
            c.token = login
            cr?.handle(approvalId)
            val r = try {
                whileModelWait(conv, cr, epoch) {
                    if (answer != null) c.answerQuestion(conv, answer, cr?.runId)
                    else c.approve(conv, approvalId, approvals, approvalMode ?: "ask", always, cr?.runId)
                }
            } catch (e: Exception) {
                // A round failure that troubleOf recognises is handed to rideOut and settle with
                // trace position 0. The run is ended only if settle did not keep it and it is
                // still the current run. roundAnswered stays false.
                val trouble = Companion.troubleOf(e, Companion.messageOf(e)) ?: throw e
                val next = rideOut(conv, cr, epoch, trouble)
                val kept = settle(conv, cr, epoch, next, 0)
                if (!kept && cr != null && runFor(conv) == cr) endRun(conv)
                return
            }
            roundAnswered = true
            val atr = arr(r, "trace")
            // Uses trace_cursor, then the trace size, then 0. With no cursor and a five-entry
            // trace, announcements are posted from 5.
            val apos = Companion.wholeNumber(r.get("trace_cursor")) ?: atr?.size() ?: 0
            postAnnouncements(r, conv, apos)
            val pa = r.get("pending_approval")
            val pct = r.get("pending_client_tools")
            val pq = obj(r, "pending_question")
            // Checked in order: a pending approval, then a question, then client tools, then the
            // final answer. Only the first that is present is handled.
            if (pa != null && !pa.isJsonNull) {
                cr?.pending = pa
                postTo(conv, jobj("type" to "pending", "approval" to pa))
            } else if (pq != null) {
                cr?.question = pq
                postTo(conv, jobj("type" to "question", "question" to pq))
            } else if (pct != null && !pct.isJsonNull) {
                // Client tools get the trace size as their position, not apos.
                val pausedAgain = runClientTools(
                    asObj(pct) ?: JsonObject(), approvalMode ?: "ask", atr?.size() ?: 0, epoch,
                    conv = conv, meta = cr?.meta, run = cr
                )
                // The run ends only when the tools did not pause it again and it is still the
                // conversation's run.
                if (!pausedAgain && runFor(conv) == cr) endRun(conv)
            } else {
                val afinStr = Companion.str(r.get("final_reasoning"))?.trim() ?: ""
                // Blank final reasoning is skipped; otherwise it is posted as a think event before
                // the final event.
                if (afinStr.isNotEmpty()) {
                    postTo(conv, jobj("type" to "event", "kind" to "think", "payload" to afinStr))
                }
                val ans = str(r, "answer")
                if (!ans.isNullOrEmpty()) recordAnswerFor(conv, ans, r, cr?.meta)
                postTo(conv, jobj("type" to "event", "kind" to "final", "payload" to r))
                ackRendered(conv, r)
                postTo(conv, jobj("type" to "done"))
                if (runFor(conv) == cr) endRun(conv)
            }
        } catch (e: Exception) {
            // A cancelled run ends quietly. Only a stop that was requested, on the run that is
            // still current, posts done and ends the run.
            if (e is CancellationException && cr != null && cr.cts.isCancelled) {
                if (cr.stopRequested && runFor(conv) == cr) {
                    postTo(conv, jobj("type" to "done"))
                    endRun(conv)
                }
                return
            }
            // A 400 response to an answer puts the question back with an error so the user can
            // choose again. No card is restored in this case.
            if (e is HttpStatusException && answer != null && e.status == 400 && question != null) {
                cr?.question = question
                postTo(
                    conv, jobj(
                        "type" to "question",
                        "question" to question,
                        "error" to "That answer does not fit this question. Choose again."
                    )
                )
                return
            }
            if (e is AccountChangedException) {
                Log.write("approve: " + Companion.messageOf(e))
                postTo(
                    conv, jobj(
                        "type" to "error",
                        "message" to (if (answer != null) "Your answer" else "Your approval") +
                            " was not sent: the account signed in here changed while it waited for the appliance."
                    )
                )
                putBack()
                return
            }
            postTo(conv, jobj("type" to "error", "message" to Companion.messageOf(e)))
            // After a round has answered, the run has moved on, so the old card or question is not
            // put back.
            if (!roundAnswered) putBack()
        } finally {
            // Runs on every exit, including early returns, so the counter always matches the
            // number of approvals still in flight.
            if (approvesInFlight.decrementAndGet() == 0) {
                postTo(conv, jobj("type" to "running", "value" to false))
            }
            firstAwait()
            runStoppedWorking()
        }
    }

    // Transcribes recorded audio and replies with the text. The words are
    // dropped when the signed-in account changed while they were transcribed.
    private fun dictation(msg: JsonObject) {
        // The reply echoes the request id, and exactly one reply is posted whether the work
        // succeeds or fails.
        val reply = jobj("type" to "transcribed", "id" to msg.get("id"))
        try {
            val token = TokenStore.get()
            // The account is captured before transcribing so it can be compared once the text
            // comes back.
            val asked = Companion.accountOf(token)
            val c = client
            c.token = token
            val b64 = str(msg, "audio") ?: ""
            // Empty or missing audio gives empty bytes, which skips the transcription call and
            // replies with empty text.
            val bytes = if (b64.isEmpty()) ByteArray(0) else Companion.fromBase64String(b64)
            // The limit is 25 × 1024 × 1024 bytes; one byte more throws, which ends in an error
            // reply with empty text.
            if (bytes.size > 26_214_400) {
                throw IllegalStateException("audio too large (max 25MB)")
            }
            val mime = str(msg, "mime")
            var language = str(msg, "language")
            // The pattern is anchored, so "en" and "deu" pass, while "EN" or "en-US" are dropped
            // and the audio is sent with no language.
            if (language != null && !LANGUAGE_RULE.containsMatchIn(language)) {
                language = null
            }
            val text = if (bytes.isEmpty()) {
                ""
            } else {
                firstAwait()
                // audio/webm is used when mime is missing or empty.
                c.transcribe(bytes, if (mime.isNullOrEmpty()) "audio/webm" else mime, language)
            }
            // A changed account gives empty text with no error field, so the words never reach the
            // UI.
            if (Companion.accountOf(TokenStore.get()) != asked) {
                Log.write("dictation: the words were dropped \u2014 the account signed in changed while they were written.")
                reply.addProperty("text", "")
            } else {
                reply.addProperty("text", text)
            }
        } catch (e: Exception) {
            // Any failure, including a bad base64 string or the size limit, gives empty text plus
            // the error message.
            reply.addProperty("text", "")
            reply.addProperty("error", Companion.messageOf(e))
        }
        post(reply)
    }
}
