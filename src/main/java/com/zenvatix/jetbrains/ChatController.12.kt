/*
 * Drives one chat against a backend: it follows streamed preview rounds into a conversation view,
 * relays approval decisions or question answers, and keeps stored conversations in a store that
 * another editor window may also write. Store edits always load the store first and write only
 * when the read reports it writable, so a failed read never overwrites the file. The companion
 * holds pure helpers. They turn recent history into a prompt block and bound stored turns by size.
 * They also stamp answer turns with server receipts, so a chain the server fully kept can be sent
 * without resending history.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.project.Project
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Owns the backend client and the in-memory turn history for one chat panel.
 */
class ChatController {
    /**
     * Volatile so a streaming callback running on another thread sees the client most recently
     * assigned.
     */
    @Volatile
    private var client: BackendClient

    /**
     * Volatile covers only the list reference; changes to the list's contents are not published by
     * it.
     */
    @Volatile
    private var history: MutableList<ConversationTurn> = mutableListOf()

    /** Follows a previewed round, posting each streamed token to [conv] until the round has [ended]. */
    private fun followPreview(
        rid: String,
        over: () -> Unit,
        cts: Cancel,
        gate: Any,
        ended: Ref.BooleanRef,
        posted: Ref.IntRef,
        conv: String,
    ) {
        // The three lambdas bind this controller's own methods, so RoundPreview needs no reference
        // to the controller. The caller shares gate, ended and posted with these callbacks and
        // stops token delivery by setting ended while holding gate.
        RoundPreview.follow(
            rid,
            { ct -> startPreviewRun(ct) },
            { id, on, ct -> attachPreview(id, on, ct) },
            { payload -> postPreviewToken(gate, ended, posted, conv, payload) },
            over,
            cts,
        )
    }

    private fun attachPreview(id: String, on: (JsonElement) -> Unit, ct: Cancel) {
        // Reads client at call time, so an attach made after the client is replaced goes to the
        // new backend.
        client.attachRun(id, on, ct)
    }

    /** Posts one token under [gate]; tokens arriving after the round ended are dropped. */
    private fun postPreviewToken(gate: Any, ended: Ref.BooleanRef, posted: Ref.IntRef, conv: String, payload: JsonElement) {
        // Checking ended and posting under the same lock means no token can slip in after the
        // round is marked ended. posted counts what was delivered, so after three tokens it holds
        // 3.
        synchronized(gate) {
            if (!ended.element) {
                posted.element++
                postTo(conv, jobj("type" to "event", "kind" to "token", "payload" to payload))
            }
        }
    }

    /**
     * Emits a model_busy event carrying whether the model is still being waited on and for how
     * many seconds.
     */
    private fun postModelWait(conv: String, waiting: Boolean, waitedS: Int) {
        postTo(
            conv,
            jobj(
                "type" to "event",
                "kind" to "model_busy",
                "payload" to jobj("waiting" to waiting, "waited_s" to waitedS),
            ),
        )
    }

    /** Sends a question answer when [answer] is given, otherwise the approval decisions. */
    private fun sendApproval(
        answer: JsonObject?,
        backend: BackendClient,
        approvalMode: String?,
        cr: RunState?,
        approvalId: String,
        approvals: LinkedHashMap<String, String>,
        always: List<String>,
        conv: String,
    ): JsonObject? {
        // The approval mode defaults to "ask". With no run state the supervisor is null and the
        // call is not cancellable.
        return if (answer != null) {
            backend.answer(answer, approvalMode ?: "ask", cr?.supervisor, cr?.cts ?: Cancel.NONE) { on -> waitingOn(conv, on) }
        } else {
            backend.approve(
                approvalId,
                approvals,
                approvalMode ?: "ask",
                cr?.supervisor,
                cr?.cts ?: Cancel.NONE,
                { on -> waitingOn(conv, on) },
                always,
            )
        }
    }

    /** Renames a stored conversation; returns what went wrong, or null once saved. */
    private fun renameStored(title: String, renameId: String): String? {
        // Loads afresh instead of using a cached copy, because another window may have changed or
        // deleted the conversation.
        val now = loadConversations()
        tellStore(now.trouble)
        // An unwritable store returns its reported trouble, or a generic message when the read
        // named none.
        if (!now.writable) {
            return now.trouble
                ?: "Your conversations could not be saved just now \u2014 the folder they are kept in could not be written, or another editor window held the file. This chat is still here; it is saved once saving works again."
        }
        val c = now.list.firstOrNull { it.id == renameId }
            ?: return "it is no longer saved here \u2014 another editor window may have deleted it."
        c.title = title
        c.named = true
        // Null means the new title reached the store; a failed save returns the same generic
        // message.
        return if (saveConversations(now.list)) null
        else "Your conversations could not be saved just now \u2014 the folder they are kept in could not be written, or another editor window held the file. This chat is still here; it is saved once saving works again."
    }

    /** Moves a stored conversation's hand-back entries into [handBack], once they are cleared from the store. */
    private fun takeHandBack(handBack: MutableList<JsonObject>, conv: String) {
        // Entries move to handBack only after the cleared store is saved. A failed save leaves
        // them stored for a later call, so they are neither lost nor handed back twice.
        val read = loadConversations()
        if (read.writable) {
            val all = read.list
            val c = all.firstOrNull { it.id == conv }
            val kept = c?.handBack
            if (c != null && kept != null && kept.isNotEmpty()) {
                c.handBack = null
                if (saveConversations(all)) {
                    handBack.addAll(kept)
                }
            }
        }
    }

    /** Appends the answer to the stored conversation, keeping its last 16 turns and the 50 stored conversations. */
    private fun storeAnswer(answer: String?, final: JsonObject?, meta: JsonObject?, conv: String) {
        // A conversation missing from the store, or a store that is not writable, means the answer
        // is not stored.
        val text = answer ?: ""
        val read = loadConversations()
        val all = read.list
        tellStore(read.trouble)
        if (read.writable) {
            val c = all.firstOrNull { it.id == conv }
            if (c != null) {
                // Copies the stored turns, so a null turn list starts empty and the stored list is
                // not edited in place.
                val turns = ArrayList<ConversationTurn>(c.turns ?: ArrayList())
                turns.add(withReceipt(ConversationTurn("assistant", storedAnswer(text)), final, meta, conv))
                // First keeps the newest 16 turns, so 17 becomes 16 by dropping the oldest. Then
                // boundTurns trims by total text size.
                c.turns = ArrayList(boundTurns(if (turns.size > 16) turns.drop(turns.size - 16) else turns))
                c.updatedAt = nowMs()
                // Keeps the first 50 conversations in the list as loaded, so the list order
                // decides which ones survive.
                saveConversations(all.take(50))
            }
        }
    }

    /** A store read NAMES what failed. */
    private class LoadedStore(
        val list: MutableList<StoredConversation>,
        val writable: Boolean,
        val trouble: String?,
    )

    /**
     * Pairs an open FileChannel with the FileLock taken on it, so both can be released together.
     */
    private class Claimed(
        val channel: FileChannel,
        val lock: FileLock,
        /** The path this claim holds. */
        val path: String,
    )

    companion object {
        /**
         * Workspace, options and version are passed as lambdas, so each is read when used rather
         * than once at construction.
         */
        fun forProject(panel: Panel, project: Project): ChatController = ChatController(
            panel = panel,
            ui = IdeEditorUi(project),
            workspace = { WorkspaceContext(project).get() },
            options = { ZenvaTixOptionsPage.getInstance() },
            version = { ExtensionVersion.value },
        )

        /**
         * Falls back to the exception's simple class name when it carries no message.
         */
        internal fun messageOf(e: Throwable): String = e.message ?: e.javaClass.simpleName

        /**
         * Splits the room left after the marker and two spaces between head and tail. For example,
         * with cap 200 the marker takes 17 characters, so room is 181. On the latest answer the
         * tail is round(126.7) = 127 and the head is 54; otherwise the tail is 72 and the head is
         * 109.
         */
        internal fun clipForHistory(text: String, cap: Int, mostRecent: Boolean): String {
            if (text.length <= cap) return text
            val marker = "[...truncated...]"
            val room = maxOf(0, cap - marker.length - 2)
            val tailShare = if (mostRecent) 0.7 else 0.4
            val tail = (room * tailShare).roundToInt()
            val head = room - tail
            return "${text.substring(0, head).trimEnd()} $marker ${text.substring(text.length - tail).trimStart()}"
        }

        /**
         * (?U) makes \s match Unicode whitespace too, so runs such as non-breaking spaces also
         * collapse.
         */
        private val WHITESPACE_RUN = Regex("(?U)\\s+")

        /**
         * Keeps only the last six turns; ten turns give nHead 4. Any role other than "user" is
         * tagged ZenvaTix. Only the last such turn in the window gets the larger tail share.
         */
        internal fun historyBlock(history: List<ConversationTurn>): String {
            val recentTurns = 6
            val nHead = maxOf(0, history.size - recentTurns)
            val hist = history.drop(nHead)
            if (hist.isEmpty()) return ""
            val lastAssistantIdx = hist.indexOfLast { it.role != "user" }
            val lines = hist.mapIndexed { i, h ->
                val tag = when (h.role) {
                    "user" -> "User"
                    else -> "ZenvaTix"
                }
                // Flatten all whitespace runs to a single space.
                var text = (h.text ?: "").replace(WHITESPACE_RUN, " ")
                // User turns are cut to 400 characters; answers are clipped to 200,
                // keeping more of the tail on the latest answer.
                text = if (h.role == "user") text.take(400) else clipForHistory(text, 200, i == lastAssistantIdx)
                "$tag: $text"
            }.joinToString("\n")
            // The labelled fences and trailing blank line let the block be prefixed to a prompt as
            // background.
            return "[recent conversation \u2014 background only, not the task]\n$lines\n[/recent conversation]\n\n"
        }

        /** A turn id: an ASCII identifier of at most 128 characters. */
        private val TURN_ID_RULE = Regex("(?d)^[A-Za-z0-9][A-Za-z0-9_.:\\-]{0,127}$")

        /** A fresh random turn id. */
        internal fun newTurnId(): String = UUID.randomUUID().toString()

        /** The answer text as stored; a missing answer stores as empty. */
        internal fun storedAnswer(answer: String?): String = answer ?: ""

        /** Drops the oldest turns while their text exceeds [budget], always keeping the last two. */
        internal fun boundTurns(turns: List<ConversationTurn>, budget: Int = 400_000): List<ConversationTurn> {
            // Sums lengths as Long so many large turns cannot overflow. For example, texts of
            // 300k, 200k, 50k and 10k against 400k total 560k. Dropping the first leaves 260k and
            // the last three turns.
            var total = turns.sumOf { (it.text ?: "").length.toLong() }
            var drop = 0
            while (total > budget && turns.size - drop > 2) {
                total -= (turns[drop].text ?: "").length
                drop += 1
            }
            // Returns the same list when nothing is dropped, otherwise a fresh copy of the kept
            // tail.
            return if (drop == 0) turns else turns.subList(drop, turns.size).toList()
        }

        /**
         * The turn id this message follows up: the last answer's id when the
         * history ends in one, else the last user entry's id; null when there
         * is none.
         */
        internal fun parentTurnId(history: List<ConversationTurn>?): String? {
            // An empty id on the chosen turn counts as none, so null is returned instead of "".
            if (history.isNullOrEmpty()) return null
            val last = history.last()
            if (last.role == "assistant" && !last.assistantTurnId.isNullOrEmpty()) return last.assistantTurnId
            return history.lastOrNull { it.role == "user" }?.clientTurnId?.ifEmpty { null }
        }

        /**
         * Only JSON string primitives yield text; numbers, booleans, null and objects give null.
         */
        internal fun str(t: JsonElement?): String? =
            if (t != null && t.isJsonPrimitive && t.asJsonPrimitive.isString) t.asString else null

        /**
         * A string failing TURN_ID_RULE is treated as absent.
         */
        internal fun turnId(t: JsonElement?): String? = str(t)?.takeIf { TURN_ID_RULE.containsMatchIn(it) }

        /** Stamp one answer turn from a run's completion [final], its [meta] echo, and the [conv] it was asked in; a ref minted for another chain never stamps. */
        internal fun withReceipt(answer: ConversationTurn, final: JsonObject?, meta: JsonObject?, conv: String?): ConversationTurn = answer.apply {
            // apply edits the given turn and returns it. The assistant and run ids are overwritten
            // on every call, with null when missing or invalid.
            assistantTurnId = turnId(final?.get("assistant_turn_id"))
            runId = turnId(final?.get("run_id"))
            str(final?.get("transcript"))?.let {
                // Only "persisted" and "degraded" are taken; any other value leaves transcript as
                // it was.
                if (it == "persisted" || it == "degraded") transcript = it
            }
            // The meta echo applies only when its conversation_id equals conv.
            if (meta != null && str(meta["conversation_id"]) == conv) {
                userTurnId = turnId(meta["user_turn_id"])
                str(meta["transcript"])?.let {
                    when (it) {
                        "partial", "complete", "degraded" -> transcriptMode = it
                        else -> {}
                    }
                }
            }
        }

        /** Whether the last turn is an answer the server confirmed as fully kept. */
        internal fun lastTurnConfirmed(history: List<ConversationTurn>?): Boolean {
            // All four receipt fields must agree. For example, an answer marked "persisted"
            // without a userTurnId is not confirmed.
            val last = history?.lastOrNull() ?: return false
            return last.role == "assistant"
                && last.transcriptMode == "complete" && last.userTurnId != null
                && last.transcript == "persisted" && last.assistantTurnId != null
        }

        /**
         * A null capability, another server's chat or an unconfirmed last turn each force history
         * to be sent.
         */
        internal fun sendsWithoutHistory(
            cap: TranscriptCapability?, url: String?, account: String?, chatIsThisServers: Boolean, lastTurnConfirmed: Boolean,
        ): Boolean = cap?.allows(url, account) == true && chatIsThisServers && lastTurnConfirmed

        /**
         * Compares by id, so a freshly loaded copy of the same conversation also matches.
         */
        private fun doomedMatch(doomed: StoredConversation): (StoredConversation) -> Boolean = { it.id == doomed.id }

        /** Matches the question turn itself or any turn with its client turn id. */
        private fun questionMatch(question: ConversationTurn): (ConversationTurn) -> Boolean =
            { it === question || it.clientTurnId == question.clientTurnId }

        /** A `__default__` pick means no model is pinned. */
        internal fun modelFromPick(name: String?): String? = name.takeIf { !it.isNullOrEmpty() && it != "__default__" }

        private fun newLock(path: String): ReentrantLock = ReentrantLock()
    }
}
