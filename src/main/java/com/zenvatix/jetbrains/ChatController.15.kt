/*
 * Defines the private data types behind chat runs: conversations saved as hand-built JSON, per-run
 * state, the decision a run makes next, a hold that delays sign-out, and timers and waits tied to
 * cancellation. RunState is the hub. Its remember and handle keep bounded histories of tool rounds
 * and request ids, its cts is the token ModelWaitWatch links to, and its token and account are
 * what RideNext.loginFor checks against the current session. SignOutHold counts working runs, so
 * every runStarted must be matched by exactly one runStopped for the last stop to be reported.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture

class ChatController {

    /** A stored conversation: its turns, title and the hand-back list. */
    @JsonAdapter(StoredConversation.Wire::class)
    private class StoredConversation : WireModel {
        var id: String? = null
        var title: String? = null
        var turns: List<ConversationTurn>? = null
        var updatedAt: Long = 0
        var named: Boolean = false
        var handBack: MutableList<String>? = null

        /** Wire keys are read and written by hand. */
        override fun toJson(): JsonObject {
            val o = JsonObject()
            o.add("id", Json.of(id))
            o.add("title", Json.of(title))
            // A missing turns list is written as an explicit JSON null, while a missing handBack
            // leaves the key out entirely.
            o.add("turns", turns?.let { t ->
                val array = JsonArray()
                for (turn in t) array.add(turn.toJson())
                array
            } ?: JsonNull.INSTANCE)
            o.add("updatedAt", Json.of(updatedAt))
            o.add("named", Json.of(named))
            // handBack is only written when present
            handBack?.let { o.add("handBack", Json.of(it)) }
            return o
        }

        companion object {
            /**
             * A missing updatedAt falls back to 0 and a missing named to false, matching the field
             * defaults, so a round trip keeps those values.
             */
            fun fromJson(o: JsonObject?): StoredConversation {
                val c = StoredConversation()
                c.id = o.str("id")
                c.title = o.str("title")
                c.turns = o.arr("turns")?.objects()?.map { ConversationTurn.fromJson(it) }
                c.updatedAt = o.long("updatedAt") ?: 0L
                c.named = o.bool("named", false)
                // The strings are copied into a mutable list so handBack can be changed after
                // loading.
                c.handBack = o.arr("handBack")?.strings()?.toMutableList()
                return c
            }
        }

        /** Reads a stored conversation through [Companion.fromJson]. */
        class Wire : WireAdapter<StoredConversation>({ StoredConversation.fromJson(it) })
    }

    /** What a run is in trouble with: restart flag, parked error, since when, cause and where to resume. */
    private class Trouble {
        var restart: Boolean = false
        var parked: ParkedException? = null
        var since: Instant? = null
        var cause: String? = null
        var resume: String? = null
    }

    /** What a ride does next: its kind and what goes with it. */
    private class RideNext {
        var kind: String? = null
        var data: JsonObject? = null
        var via: String? = null
        var bare: Boolean = false
        var runId: String? = null
        var restart: Boolean = false
        var cause: String? = null
        var message: String? = null
        var errorId: String? = null
        var parked: ParkedException? = null
        var pause: Int? = null

        companion object {
            fun of(kind: String) = RideNext().also { it.kind = kind }
            fun gone(restart: Boolean, cause: String?) = RideNext().also { it.kind = "gone"; it.restart = restart; it.cause = cause }
            /**
             * With no arguments this gives kind "again" with restart false and no parked error or
             * pause.
             */
            fun again(restart: Boolean = false, parked: ParkedException? = null, pause: Int? = null) =
                RideNext().also { it.kind = "again"; it.restart = restart; it.parked = parked; it.pause = pause }
            /**
             * Only kind and message are set, so restart stays false and cause, errorId and parked
             * stay null.
             */
            fun accountChanged() = RideNext().also {
                it.kind = "error"
                it.message = "This task stopped: the account signed in here changed while its next step waited for the appliance, so that step was not sent."
            }

            /**
             * The current session when it still belongs to this run (same token, or same account),
             * or null when nobody is signed in or someone else is.
             */
            fun loginFor(run: RunState): String? = loginFor(run.token, run.account)

            fun loginFor(token: String?, account: String?): String? {
                // The session belongs to the run when its token is unchanged, or when it differs
                // but accountOf maps it to the run's account. With a null account, any token
                // change returns null.
                val now = TokenStore.get()
                if (now.isNullOrEmpty()) return null
                // Example: the run has token "a" and account "x", and the store now holds "b".
                // This returns "b" only if accountOf("b") is "x", and null otherwise.
                if (now != token && (account == null || accountOf(now) != account)) return null
                return now
            }
        }
    }

    /** A tool round a run remembers by its request id. */
    private class Round {
        var requestId: String? = null
        var results: Map<String, ToolResult>? = null
        var mode: String? = null
        var context: Any? = null
        var supervisor: Boolean? = null
    }

    /**
     * Shared across threads: single values are volatile, and handled, altIds, pausesAsked and
     * reposted are copy-on-write lists. rounds and roundOrder are guarded by locking on rounds.
     */
    private class RunState {
        val cts = Cancel()
        @Volatile var runId: String? = null
        @Volatile var stopRequested = false
        @Volatile var streaming = false
        val waiting: MutableList<JsonObject> = ArrayList()
        val taken: MutableSet<String> = HashSet()
        @Volatile var pending: JsonElement? = null
        @Volatile var question: JsonElement? = null
        @Volatile var meta: JsonObject? = null
        @Volatile var journalScope: String? = null
        val altIds: MutableList<String> = CopyOnWriteArrayList()
        /** Remembered tool rounds by request id, oldest first in [roundOrder]. */
        val rounds: MutableMap<String, Round> = HashMap()
        val roundOrder: MutableList<String> = ArrayList()
        @Volatile var lastRound: String? = null
        /** Request ids already handled; only the last 64 are kept. */
        val handled: MutableList<String> = CopyOnWriteArrayList()
        @Volatile var finalSeen = false
        @Volatile var seenInBuffer = 0
        val pausesAsked: MutableList<String> = CopyOnWriteArrayList()
        val reposted: MutableList<String> = CopyOnWriteArrayList()
        @Volatile var offer: String? = null
        @Volatile var mode: String? = null
        @Volatile var supervisor = false
        /** Which account this run speaks for, and under which signed-in session. */
        @Volatile var token: String? = null
        @Volatile var account: String? = null

        /** Stores the round as the newest one, keeping at most the last 8. */
        fun remember(round: Round) {
            // A round with no request id is stored under the empty key, so all such rounds share
            // one slot. lastRound and handle still see the null.
            val id = round.requestId ?: ""
            synchronized(rounds) {
                // Remembering an id that is already stored replaces its round but keeps its old
                // place in roundOrder, so it is evicted by its first arrival.
                if (!rounds.containsKey(id)) roundOrder.add(id)
                rounds[id] = round
                // Example: with 8 ids stored, adding a ninth new id makes the size 9, so the
                // oldest id is dropped from both the map and the order.
                while (roundOrder.size > 8) {
                    rounds.remove(roundOrder[0])
                    roundOrder.removeAt(0)
                }
            }
            lastRound = round.requestId
            handle(round.requestId)
        }

        /**
         * A null id returns null instead of reaching the empty-key slot.
         */
        fun roundOf(requestId: String?): Round? = synchronized(rounds) { requestId?.let { rounds[it] } }

        fun handle(id: String?) {
            if (id.isNullOrEmpty()) return
            // Duplicates are not filtered. Each add is followed by dropping the oldest entry once
            // the list passes 64.
            handled.add(id)
            if (handled.size > 64) handled.removeAt(0)
        }
    }

    /**
     * Holds a sign-out back while runs are still working, and releases it exactly once
     * when the last of them stops.
     */
    class SignOutHold {
        /**
         * Both workingCount and heldNow, along with the held token, are read and changed only
         * under this lock.
         */
        private val gate = Any()
        private var workingCount = 0
        private var heldNow = false
        private var token: String? = null

        /** `last` is true exactly once: when the hold resolves and a deferred sign-out may fire against [token]. */
        class Stopped(val last: Boolean, val token: String?)

        /** How many runs are working now. */
        val working: Int get() = synchronized(gate) { workingCount }

        /** A deferred sign-out is waiting on its runs. */
        val held: Boolean get() = synchronized(gate) { heldNow }

        /** A run started. */
        fun runStarted() { synchronized(gate) { workingCount++ } }

        /**
         * Puts sign-out on hold under [token] while runs are working. Returns false when none is,
         * so the sign-out may proceed now.
         */
        fun hold(token: String?): Boolean {
            return synchronized(gate) {
                // When runs are working, a second hold replaces the token remembered by an earlier
                // one.
                if (workingCount > 0) {
                    heldNow = true
                    this.token = token
                    return true
                }
                false
            }
        }

        fun runStopped(): Stopped {
            return synchronized(gate) {
                // Example: two runs are working and hold("t") was called. The first stop leaves
                // the count at 1 and returns last=false. The second reaches 0 with the hold set
                // and returns last=true with "t".
                workingCount--
                if (workingCount > 0 || !heldNow) return Stopped(last = false, token = null)
                heldNow = false                // exactly once, even when several completions land
                val tokenToForget = token
                token = null
                Stopped(last = true, token = tokenToForget)
            }
        }
    }

    /**
     * A cancelable repeating timer: the first tick after firstMs, then one every everyMs.
     * stop() ends it for good.
     */
    private class Ticker(firstMs: Long, private val everyMs: Long, private val tick: () -> Unit) {
        @Volatile private var stopped = false
        /**
         * handle first holds the one-shot future. After the first tick it is swapped for the
         * repeating one, so stop cancels whichever is current.
         */
        @Volatile private var handle: ScheduledFuture<*>? = Bg.later(firstMs) {
            if (stopped) return@later
            // The tick is handed to Bg.run rather than called inline on the timer callback.
            Bg.run(tick)
            val next = Bg.every(everyMs) { if (!stopped) Bg.run(tick) }
            handle = next
            // If stop ran while the repeating timer was being created, it may have canceled only
            // the one-shot future. This recheck cancels the new timer so it does not keep running.
            if (stopped) next.cancel(false)
        }
        fun stop() { stopped = true; handle?.cancel(false) }
    }

    /** Stored conversations as loaded, whether the store can be written, and what went wrong loading it. */
    private class LoadedStore(val list: List<StoredConversation>, val writable: Boolean, val trouble: String?)

    /**
     * Reports a model wait through [post] until ended. It ends itself when its token,
     * linked to the run's, is canceled.
     */
    private class ModelWaitWatch(run: Cancel, private val post: (Boolean, Int) -> Unit) {
        private val gate = Any()
        /**
         * The watch gets its own token linked to the run's, so ending the watch cancels only that
         * token.
         */
        private val cts: Cancel = Cancel.linked(run)
        private var ended = false
        private var shown = false

        init {
            // When the cancel callback calls end again, the ended flag set just before cancel
            // makes the nested call return at once.
            cts.onCancel { end() }
        }

        val token: Cancel get() = cts

        fun say(waiting: Boolean, waitedS: Int) {
            synchronized(gate) {
                // a hide is only posted when a wait is shown
                if (ended || !waiting && !shown) return
                shown = waiting
                post(waiting, waitedS)
            }
        }

        fun end() {
            synchronized(gate) {
                if (ended) return
                ended = true
                // Any failure from cancel is ignored, so the final hide below is still posted.
                try {
                    cts.cancel()
                } catch (e: Exception) {
                }
                // end posts a closing hide only when a wait is still showing. After that, ended
                // blocks every further post.
                if (shown) {
                    shown = false
                    post(false, 0)
                }
            }
        }
    }
}
