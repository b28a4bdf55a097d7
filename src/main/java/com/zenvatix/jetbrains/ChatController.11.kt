/*
 * Keeps the transcript and conversation id of the chat on screen, files turns and hand-backs into
 * a conversation store, and interprets streamed run events. The live stream goes through
 * onLoopEvent and a replay after reattach goes through followEvent; both write what they learn
 * into Ref holders that the caller owns and forward frames to the view with postTo. Late work is
 * checked against accountEpoch and against the run that now owns the conversation, so results from
 * a superseded run are dropped. The live history is edited under stateLock, and only while its
 * conversation is still the one shown.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.text.Regex
import kotlin.text.RegexOption

class ChatController {

    companion object {
        /**
         * Matches only an http: or https: prefix, in any letter case.
         */
        private val URL_REFERENCE = Regex("^https?:", RegexOption.IGNORE_CASE)
        /**
         * Used with matches, so the whole text must be an optional minus sign followed by digits.
         */
        private val INTEGER_TEXT = Regex("-?\\d+")
        /**
         * Captures the step count from a reattach notice, so "reattached — 12 earlier steps"
         * yields 12.
         */
        private val REATTACHED_HEAD = Regex("^reattached \u2014 (\\d+) earlier step")
        /**
         * These words are searched anywhere in the message and ignore case, so "Socket closed"
         * counts as a lost connection.
         */
        private val CONNECTION_LOST_WORDS = Regex(
            "lost connection|fetch failed|connection reset|timed out|socket|network",
            RegexOption.IGNORE_CASE
        )
    }

    /**
     * Reading this before it is assigned throws, so clientToolsFailed and roundPreview need it to
     * be set first.
     */
    @Volatile
    private lateinit var client: BackendClient

    /**
     * Turns of the conversation on screen. Removals from it are done under stateLock together with
     * the convId check.
     */
    @Volatile
    private var history: MutableList<ConversationTurn> = mutableListOf()

    private val stateLock = Any()

    /**
     * Id of the conversation on screen. unfileUnsent compares it with the run's conversation
     * before touching history.
     */
    @Volatile
    private var convId: String = ""

    /**
     * Key of the store on screen. A question filed under another key is removed only from the
     * file, never from history.
     */
    @Volatile
    private var storeKey: String? = null

    /**
     * Callers capture this value when a run starts. Any later difference means the account
     * changed, and putBack and rideOutStopped then give up.
     */
    private val accountEpoch = AtomicInteger()

    /** Result of reading the store: the conversations, whether they may be written back, and any trouble met. */
    private class LoadedStore(
        val list: MutableList<StoredConversation>,
        val writable: Boolean,
        val trouble: String?,
    )

    /**
     * Remove an unsent question — from the live transcript only while its conversation is
     * the one on screen, and the filed turn by clientTurnId inside its own conversation only.
     */
    private fun unfileUnsent(historyStore: Ref.ObjectRef<String?>, runConv: Ref.ObjectRef<String>, question: ConversationTurn) {
        // Two null keys also compare equal here.
        val here = storeKey == historyStore.element
        // The store and the conversation must both match. Transient turns with the same
        // clientTurnId are kept.
        if (here) synchronized(stateLock) {
            if (convId == runConv.element) history.removeAll { it.clientTurnId == question.clientTurnId && !it.transient }
        }
        // With no store key nothing was filed, so only the live removal above applies.
        val id = historyStore.element ?: return
        val filed = Paths.get(storeDir, "conversations", "$id.json").toString()
        try {
            // Reading, editing and saving all run inside one underStoreLock call for this file
            // path.
            underStoreLock(filed) {
                val read = loadConversations(filed)
                val all = read.list
                // Store trouble is reported only when that store is the one on screen.
                if (here) tellStore(read.trouble)
                // An unwritable read leaves the file as it is rather than overwriting it with a
                // partial list.
                if (!read.writable) return@underStoreLock
                val c = all.firstOrNull { it.id == runConv.element } ?: return@underStoreLock
                val turns = c.turns?.toMutableList() ?: mutableListOf()
                // Only the last user turn with this clientTurnId is removed. Assistant turns with
                // the same id stay.
                val i = turns.indexOfLast { it.role == "user" && it.clientTurnId == question.clientTurnId }
                if (i < 0) return@underStoreLock
                turns.removeAt(i)
                // A conversation left with no turns is dropped from the list.
                if (turns.isEmpty()) all.remove(c) else c.turns = turns
                saveConversations(all, filed)
            }
        } catch (e: Exception) {
        }
    }

    /** Has the run been stopped, cancelled, or superseded by account/conversation navigation? */
    private fun rideOutStopped(run: RunState, ct: Cancel, conv: String, epoch: Int): Boolean =
        run.stopRequested || ct.isCancelled || runFor(conv) !== run || epoch != accountEpoch.get()

    /** Show the waiting state only when [restart] is set. */
    private fun rideOutWaiting(conv: String, restart: Ref.BooleanRef, on: Boolean) {
        // Turning the state off always passes false. Turning it on only shows it when restart is
        // set.
        waitingOn(conv, on && restart.element)
    }

    /** Report that running a model-requested client tool itself failed, telling a lost link
     *  apart from a local failure. */
    private fun clientToolsFailed(conv: String, e: Exception) {
        Log.error("RunClientTools", e)
        val emsg = Companion.messageOf(e)
        // The category comes from the message text alone, so "fetch failed" gets the
        // lost-connection text with the backend URL.
        if (CONNECTION_LOST_WORDS.containsMatchIn(emsg)) {
            postTo(conv, jobj("type" to "error", "message" to
                "Lost connection to the ZenvaTix backend at ${client.baseUrl} — it may have been busy running the model. The run was interrupted; please retry."))
        } else {
            postTo(conv, jobj("type" to "error", "message" to "Local tool execution failed: $emsg"))
        }
    }

    /** Put a checkpoint back only while this exact run still owns the conversation. */
    private fun putBack(cr: RunState?, conv: String, epoch: Int, question: JsonElement?, card: JsonElement?) {
        // Nothing is restored if there is no run, another run owns the conversation, or the
        // account epoch moved.
        if (cr == null || runFor(conv) !== cr || epoch != accountEpoch.get()) return
        // A question wins over an approval card, and at most one of them is restored and posted.
        if (question != null) {
            cr.question = question; postTo(conv, jobj("type" to "question", "question" to question))
        } else if (card != null) {
            cr.pending = card; postTo(conv, jobj("type" to "pending", "approval" to card))
        }
    }

    private fun notAttachedNotice() = notify(
        "ZenvaTix: nothing more was attached — the account signed in here changed during the attach.",
        MessageIcon.Warning
    )

    private fun notAttached(uploaded: Boolean) {
        // The log line depends on whether the upload happened; the user sees the same notice
        // either way.
        Log.write(if (uploaded)
            "pickDoc: a document was uploaded but not attached — the account signed in changed while it uploaded. It is in that account's My Files."
        else "pickDoc: a document was not uploaded — the account signed in changed before it went out.")
        notAttachedNotice()
    }

    /** File hand-backs into the stored conversation; [kept] records whether the save succeeded. */
    private fun endRunBody(back: MutableList<JsonObject>, kept: Ref.BooleanRef, conv: String) {
        val read = loadConversations()
        val all = read.list
        tellStore(read.trouble)
        // If the store is unwritable or the conversation is missing, kept is not touched.
        if (read.writable) all.firstOrNull { it.id == conv }?.let {
            // New hand-backs go after the existing ones, in a fresh list.
            it.handBack = ArrayList(it.handBack.orEmpty() + back)
            kept.element = saveConversations(all)
        }
    }

    /** True when the hand-back has not been marked read. */
    private fun isUnread(it: JsonObject): Boolean = it.bool("read") != true

    /**
     * Compares the "id" field only.
     */
    private fun hasId(wid: String, it: JsonObject): Boolean = it.str("id") == wid

    private fun firstGroup(it: MatchResult): String = it.groupValues[1]

    /** A non-empty reference that is not a URL. */
    private fun isLocalReference(it: String): Boolean = it.isNotEmpty() && !URL_REFERENCE.containsMatchIn(it)

    /**
     * Handles one live stream event. It records ids, counts and the terminal outcome in the
     * caller's Refs, then forwards every event except meta and parked to the run's conversation.
     */
    private fun onLoopEvent(
        run: RunState,
        opened: Ref.BooleanRef,
        parked: Ref.ObjectRef<ParkedException?>,
        streamedThinks: Ref.IntRef,
        sawError: Ref.BooleanRef,
        errorId: Ref.ObjectRef<String?>,
        sawFinal: Ref.BooleanRef,
        pausedCursor: Ref.IntRef,
        clientTools: Ref.ObjectRef<JsonObject?>,
        pending: Ref.ObjectRef<JsonElement?>,
        asked: Ref.ObjectRef<JsonElement?>,
        finalAnswer: Ref.ObjectRef<String?>,
        finalFrame: Ref.ObjectRef<JsonObject?>,
        runConv: Ref.ObjectRef<String>,
        ev: LoopEvent,
    ) {
        // Once stopped, only a "followup" is still handled.
        if (run.stopRequested && ev.kind != "followup") return
        // meta carries the run id; remember it.
        if (ev.kind == "meta") {
            opened.element = true
            // A new attempt starts counting its frames from zero.
            run.seenInBuffer = 0
            // asObj may return null; the safe calls below skip any missing field.
            val mp = asObj(ev.payload)
            mp.at("run_id")?.let { run.runId = it.asText(); knowRun(run.runId) }
            run.meta = mp
            return
        }
        // parked: the backend stopped streaming without a terminal frame.
        if (ev.kind == "parked") {
            // A parked event is neither counted nor posted.
            parked.element = ParkedException.from(asObj(ev.payload))
            learnIds(run, asObj(ev.payload))
            return
        }
        // Every frame except the terminal ones counts toward what was seen.
        if (ev.kind != "final" && ev.kind != "error" && ev.kind != "done") {
            // For meta, think, think, final the count ends at 2: meta resets it to zero and
            // returns, and final is not counted.
            run.seenInBuffer += 1
        }
        if (ev.kind == "think") streamedThinks.element++
        if (ev.kind == "error") sawError.element = true
        // Keep the first error id the backend reports.
        if (ev.kind == "error" && errorId.element == null) {
            // Later errors still set sawError, but the first non-empty id is kept.
            val eid = str(asObj(ev.payload)?.get("error_id"))
            if (!eid.isNullOrEmpty()) errorId.element = eid
        }

        // The terminal frame: note the ids, the paused cursor and what the run is waiting on.
        if (ev.kind == "final") {
            sawFinal.element = true; run.finalSeen = true
            val p = asObj(ev.payload)
            learnIds(run, p)
            // Only an integral JSON number is accepted: 12 passes, while 12.5 and 1e3 fail the
            // text check.
            p?.get("trace_cursor")?.let { if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asString.let { s -> if (s.matches(INTEGER_TEXT)) pausedCursor.element = it.asInt } }
            kotlin.run {
                val pct = p?.at("pending_client_tools")
                val pa = p?.at("pending_approval")
                val pq = p?.get("pending_question")
                val ans = p?.at("answer")
                // Only the first field present is used, in this order: client tools, approval,
                // question (when it is an object), answer.
                when {
                    pct != null -> clientTools.element = asObj(pct)
                    pa != null -> pending.element = pa
                    pq != null && pq.isJsonObject -> asked.element = pq
                    // The payload object itself is stored, so the identity check below can find
                    // it.
                    ans != null -> { finalAnswer.element = ans.asText(); finalFrame.element = p }
                }
            }
        }

        // Record any follow-up against the conversation the run belongs to.
        if (ev.kind == "followup") recordFollowupFor(runConv.element, ev.payload)

        postTo(runConv.element, jobj("type" to "event", "kind" to ev.kind, "payload" to ev.payload))
        // Acknowledge the final answer once its frame has been posted.
        finalFrame.element?.let { if (ev.payload === it) ackRendered(runConv.element, it) }
    }

    private fun loopWaiting(runConv: Ref.ObjectRef<String>, on: Boolean) {
        waitingOn(runConv.element, on)
    }

    /** True when [w] is the follow-up matched by id [fid] or by turn id [ftid]. */
    private fun followupMatches(fid: String?, ftid: String?, w: JsonObject): Boolean =
        (fid != null && w.str("id") == fid) || (ftid != null && w.str("turnId") == ftid)

    /**
     * Persist a user turn the server accepted as a follow-up. clientTurnId keeps it from
     * being written twice. The stored turns are capped at the last 16, and the store at
     * the first 50 conversations.
     *
     * Nothing is saved when the store cannot be written back.
     */
    private fun appendFollowup(text: String, conv: String, tid: String) {
        val read = loadConversations()
        val all = read.list
        tellStore(read.trouble)
        if (!read.writable) return
        val c = all.firstOrNull { it.id == conv } ?: return
        val turns = c.turns?.toMutableList() ?: mutableListOf()
        // A repeated clientTurnId leaves the store unchanged, so replaying the same follow-up
        // cannot file it twice.
        if (turns.any { it.clientTurnId == tid }) return // already recorded
        turns.add(ConversationTurn("user", text).also { it.clientTurnId = tid })
        // With 18 turns the first 2 are dropped and the last 16 are kept.
        c.turns = if (turns.size > 16) turns.drop(turns.size - 16).toMutableList() else turns
        c.updatedAt = Companion.nowMs()
        // Conversations after the first 50 in the list are left out of the save.
        saveConversations(all.take(50))
    }

    /** Draw one replayed event and advance the frontier past its coordinates. */
    private fun followEvent(
        sawDone: Ref.BooleanRef,
        finalObj: Ref.ObjectRef<JsonObject?>,
        parked: Ref.ObjectRef<ParkedException?>,
        run: RunState,
        error: Ref.ObjectRef<JsonObject?>,
        at: Ref.IntRef,
        seen: Int,
        conv: String,
        ev: LoopEvent,
    ) {
        val p = asObj(ev.payload)
        // Control and terminal kinds only set their Ref and return, without advancing the frontier
        // or posting.
        when (ev.kind) {
            "meta" -> return
            "done" -> { sawDone.element = true; return }
            "final" -> { finalObj.element = p; return }
            "parked" -> { parked.element = ParkedException.from(p); learnIds(run, p); return }
            "error" -> { error.element = p ?: JsonObject(); return }
            "ping" -> return
        }
        // A reattach notice tells how many steps came before it; the frontier moves there.
        val msg = str(p?.get("message"))
        // Only a notice whose message begins with the reattach text moves the frontier.
        val head = if (ev.kind == "notice" && msg != null) REATTACHED_HEAD.find(msg) else null
        if (head != null) {
            at.element = head.groupValues[1].toInt()
            // If seen is 5 and the notice says 7, seenInBuffer becomes 7 and the notice is shown.
            // At 7 or below nothing is posted.
            if (at.element > seen) { run.seenInBuffer = at.element; postTo(conv, jobj("type" to "event", "kind" to ev.kind, "payload" to ev.payload)) }
            return
        }
        // frame is the index before the increment.
        val frame = at.element++

        if (frame < seen) return // what the user already saw
        run.seenInBuffer = at.element
        if (ev.kind == "followup") recordFollowupFor(conv, ev.payload)
        postTo(conv, jobj("type" to "event", "kind" to ev.kind, "payload" to ev.payload))
    }

    private fun setWaiting(conv: String, on: Boolean) {
        waitingOn(conv, on)
    }

    private fun captureFinal(finalObj: Ref.ObjectRef<JsonObject?>, ev: LoopEvent) {
        // Any other kind leaves finalObj unchanged.
        if (ev.kind == "final") finalObj.element = asObj(ev.payload)
    }

    private fun verdict(password: String, accepted: Boolean?) { sudoVerdict(password, accepted) }

    /**
     * A tool with no name yields an empty string.
     */
    private fun toolName(obj: JsonObject): CharSequence = obj.str("name") ?: ""

    private fun toolWaiting(conv: String, on: Boolean) {
        waitingOn(conv, on)
    }

    private fun roundPreview(ct: Cancel) = run {
        // ct is passed on to listRuns. Only the status and the data of its reply are returned, as
        // a pair.
        val r = client.listRuns(ct)
        r.status to r.data
    }

}
