/*
 * ChatController takes JSON messages from the web page, sends each one by its "type" to a handler,
 * and posts JSON replies back. Most handlers run through handing, which starts the work on a Bg
 * thread and holds the caller until that work calls firstAwait just before a blocking backend
 * call, or ends. Messages are therefore taken one at a time except while a handler waits on the
 * backend. The handlers share the client, history, convId, liveMode, selectedModel and the runs
 * map keyed by conversation id. The first message loads the stored token into the client before
 * anything else runs.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import com.intellij.openapi.project.Project
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Unicode-aware whitespace class, so any run of spaces, tabs or newlines in a title collapses to
 * one space.
 *
 * (?U) makes \s match Unicode whitespace too, so runs such as non-breaking spaces also
 * collapse.
 */
private val WHITESPACE_RUN = Regex("(?U)\\s+")

// One gate per store file for the whole JVM. The cross-process lock is an OS FileLock, which
// throws OverlappingFileLockException if the same process asks twice, so callers in this JVM
// share the gate and the OS lock is taken once.
private val STORE_GATES = ConcurrentHashMap<String, ReentrantLock>()

/**
 * Drives one chat panel.
 *
 * Owns the backend client and the in-memory turn history for one chat panel.
 *
 * The volatile client is copied into a local before its token is set and a request is made, so one
 * request always uses one client object even if the field is swapped meanwhile.
 *
 * Because client is a volatile var, callers always see the backend most recently assigned, with no
 * lock needed.
 *
 * Holds the state that every tool round reads: the backend client, the fallback conversation, the
 * account epoch, the box key, the shared nonce set, the sign-out hold and the live approval mode.
 *
 * The stateless helpers live in the companion object, so every caller shares the same preference
 * lock and compiled patterns.
 */
class ChatController(
    /** The webview panel every reply is posted to. */
    private val panel: Panel,
    /** The editor UI bridge (modal dialogs, file/image pickers, diff view). */
    private val ui: EditorUi,
    private val workspace: () -> WorkspaceInfo? = { null },
    initialBaseUrl: String = "",
    initialToken: String = "",
    // Every preference is read through this callback, at the moment it is used, never copied.
    private val options: () -> ZenvaTixOptionsPage = { throw IllegalStateException("no options") },
    /** The plug-in's version, as plugin.xml gives it. */
    private val version: () -> String? = { null },
) {
    /**
     * Methods copy this into a local first, so the token they set and the call they make go to the
     * same instance even if the field is replaced meanwhile.
     *
     * Volatile, and a round reassigns its token before sending, so other threads see the swap.
     *
     * Replaced wholesale on sign-in, so callers copy it to a local first (transcribe's c) to use a
     * single instance for a whole call.
     *
     * Reading this before it is assigned throws, so clientToolsFailed and roundPreview need it to
     * be set first.
     *
     * Volatile so a streaming callback running on another thread sees the client most recently
     * assigned.
     */
    // Replaced as a whole by syncClientBase. Methods copy it into a local first, so one operation
    // uses a single client even if it is swapped midway.
    @Volatile
    private var client: BackendClient = BackendClient(initialBaseUrl, initialToken)
    // Filled by the first getOptions call that succeeds. After that the options provider is not
    // called again.
    @Volatile
    private var cachedOptions: ZenvaTixOptionsPage? = null

    // Turns of the conversation on screen; changed under [stateLock].
    /**
     * Turns of the conversation on screen; a switch replaces this list with a new one rather than
     * clearing it.
     *
     * This list is replaced wholesale rather than cleared. It and convId are only assigned
     * together inside stateLock, so a reader under that lock never pairs one conversation's id
     * with another's turns.
     *
     * Turns of the conversation on screen. Removals from it are done under stateLock together with
     * the convId check.
     *
     * Volatile covers only the list reference; changes to the list's contents are not published by
     * it.
     */
    @Volatile
    private var history: MutableList<ConversationTurn> = CopyOnWriteArrayList()

    // Guards reads and writes of [history] and [convId], which more than one thread touches.
    /**
     * Held whenever convId and history are replaced, so the two change together.
     */
    // persist reads convId and history together under this lock, so the id and the turns it saves
    // come from one moment.
    private val stateLock = Any()
    /**
     * injectMidRun reads this once into conv, so the reply and the recorded turn still go to that
     * conversation if the user switches while the request is out.
     */
    // The conversation the panel is showing.
    // default conversation id for tool rounds
    /**
     * approve reads this once at its start and uses that conversation throughout; ackRendered
     * compares against it to skip acks for conversations that are no longer open.
     */
    // Sent with every document upload in pickDoc.
    /**
     * Id of the conversation on screen. unfileUnsent compares it with the run's conversation
     * before touching history.
     */
    @Volatile
    private var convId: String = newId()

    // Latch of the handler running on this thread; counted down at its first
    // wait so the dispatcher can take the next message.
    private val dispatchGate = ThreadLocal<CountDownLatch?>()

    // Counts handlers that did not reach a wait within the window; the next
    // message was taken beside them.
    private val dispatchLate = AtomicInteger(0)

    // Set once the first web message has loaded the stored token into the client.
    private val opened = AtomicBoolean(false)
    /**
     * Consulted by sendState: an expired token it holds is kept rather than cleared.
     *
     * takeUp calls runStarted only after its RunState is in runs, paired with runStoppedWorking in
     * its finally block.
     *
     * While this is held, a batch stops both before each call and again just before execution.
     */
    private val signOutHold = SignOutHold()
    // Approval mode currently in effect, set by the page or from the options.
    /**
     * Any value other than "auto" makes risky tools ask for approval.
     *
     * The turn's effective approval mode.
     */
    @Volatile
    private var liveMode: String = "ask"
    /**
     * A null value means no model has been chosen yet, and sendState then calls restoreModel.
     */
    @Volatile
    private var selectedModel: String? = null

    // One run per conversation.
    /**
     * Every run followed from this editor, keyed by the conversation it
     * belongs to.
     *
     * A plain HashMap, so every access shown goes through synchronized(runs).
     */
    private val runs: MutableMap<String, RunState> = HashMap()

    // A ride started under another value of this counter belongs to a previous account
    // and must not continue.
    // Bumped when the signed-in account is replaced; work begun under an older epoch is dropped.
    /** Compared with the value read when work began, so work begun under an
     * earlier account is not carried on. */
    // Work started under an older epoch stands down instead of sending.
    /**
     * Work captures this value when it starts and compares it again later. A different value means
     * the signed-in account changed, so workers stop and approve drops what it would have sent or
     * shown.
     *
     * Bumped whenever the conversation store switches to another account.
     *
     * Changes with the signed-in account, so a dialog opened under one account does not act under another.
     *
     * Callers capture this value when a run starts. Any later difference means the account
     * changed, and putBack and rideOutStopped then give up.
     */
    private val accountEpoch: AtomicInteger = AtomicInteger(0)

    // Conversations whose run the server is currently not answering for. A set, not a
    // single flag, because rides can overlap.
    private val waitingFor = mutableSetOf<String>()

    // Run ids this editor has started or followed; guarded by its own monitor.
    /** Run ids recorded through [knowRun]. */
    private val knownRuns: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /**
     * Conversations whose run was stopped at pick-up because it waited for
     * this machine's tools.
     *
     * Conversations whose run was cut off by a restart.
     */
    private val interrupted: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    @Volatile
    private var storeRoot: String? = null

    /**
     * Built with a null account, so pickUpRuns goes on only once this equals the key rebuilt for
     * the signed-in account, the current base URL and storeRoot.
     */
    // While null, convPath is null, so persist saves nothing and loadConversations returns an empty,
    // writable store.
    /**
     * Key of the store on screen. A question filed under another key is removed only from the
     * file, never from history.
     */
    @Volatile
    private var storeKey: String? = conversationStoreKey(null, client.baseUrl, storeRoot)

    // Null means not fetched yet, or the last fetch failed or hit a pin mismatch. A key with
    // signing false means the appliance answered without usable signing data.
    @Volatile
    private var boxKey: BoxKey? = null   // lazily fetched box sessions key
    /** The base URL [boxKey] was fetched for. */
    @Volatile
    private var boxKeyFor: String? = null
    /** Guards [boxKey] and [boxKeyFor]. */
    private val boxKeyLock = Any()
    /** Guards swapping the [client]. */
    private val clientGate = Any()
    // Read without a lock. Only sudoVerdict writes it, after the sudo controller accepts or
    // rejects the password.
    @Volatile
    private var sudoPw: String? = null             // cached sudo password (session-only)
    // Capability-token nonces already seen, shared by every verification.
    private val seenNonces: MutableSet<String> = HashSet()

    /**
     * Counts approve calls that have passed the epoch check and not yet finished. With two
     * overlapping approvals, the first to finish takes it from 2 to 1 and posts nothing; the
     * second takes it to 0 and posts running=false.
     */
    private val approvesInFlight = AtomicInteger()

    @Volatile
    private var transcriptCap: TranscriptCapability? = null
    /**
     * False until the first store load; once true, a later change of key in syncConversationStore
     * counts as a move between stores.
     */
    @Volatile
    private var loaded = false
    @Volatile
    private var storeBase: String? = null
    private val signingIn = AtomicBoolean(false)

    /**
     * Serialises switching between conversation stores.
     *
     * Switches, renames and deletes run inside this monitor. Store and leftRuns work nests under
     * it, so two picker actions cannot interleave.
     */
    private val chatSwitchLock = Any()

    /** Last known problem with the conversation file, if any; shown in the panel by sayStoreLine. */
    // A pending notice, taken and cleared by sayStoreLine. storeLineSaid is the last notice
    // delivered, which tellStore compares against.
    @Volatile
    private var storeLine: String? = null
    @Volatile private var storeLineSaid: String? = null
    private val storeLineLock = Any()
    // Set once a save-failure notice is posted. A successful save clears it.
    private val saveFailSaid = AtomicBoolean(false)
    private val renewalGate = Any()
    // The in-flight or last finished renewal, read and replaced only under renewalGate.
    private var renewal: CompletableFuture<Unit>? = null

    /** Run state parked by conversations that were switched away from, keyed by conversation id. */
    private val leftRuns = HashMap<String, RunState>()

    // Why a ride-out started and where it should pick up.
    /**
     * Carries recovery state into rideOut; resumeOffered passes one with restart false and resume
     * set to the offered run id.
     *
     * Mutable holder handed to rideOut; takeUp starts it with restart false.
     *
     * A mutable holder for connection-trouble details: a restart flag, a parked exception, a start
     * instant, a cause text and a resume value.
     */
    // What went wrong in a round, and what it takes to pick the run up again.
    // How a failed run goes on: restart it, park it, or resume it.
    /** What a run is in trouble with: restart flag, parked error, since when, cause and where to resume. */
    private class Trouble {
        /**
         * Instances come from troubleOf for an exception thrown by a round. approve
         * hands one to rideOut; when troubleOf returns null, the exception is rethrown instead.
         */
        // True when a restart was already seen, so the wait notice shows from the first pass instead
        // of after the first failure.
        var restart: Boolean = false
        // Its runIds are learned onto the run, reason "model_unavailable" returns an offer at once,
        // and retryAfterMs becomes the first pause.
        var parked: ParkedException? = null
        // Start of the three-minute search window; rideOut uses the current time when this is null.
        var since: Instant? = null
        var cause: String? = null
        // A run id to resume once, before any listing of runs.
        var resume: String? = null
    }

    /**
     * Conversations read from a store, whether that store can be written, and a description of any
     * problem, or null.
     *
     * The result of reading the conversation store. `writable` is false when the
     * store could not be read, so it must not be written back; `trouble` carries
     * the reason, if any, so callers can tell the user.
     */
    // What a store read found: the records, whether saving over the file is safe, and any trouble to tell.
    /**
     * Result of reading the store: the conversations, whether they may be written back, and any trouble met.
     *
     * A store read NAMES what failed.
     *
     * Stored conversations as loaded, whether the store can be written, and what went wrong loading it.
     */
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

    /*
     * Defines the private data types behind chat runs: conversations saved as hand-built JSON, per-run
     * state, the decision a run makes next, a hold that delays sign-out, and timers and waits tied to
     * cancellation. RunState is the hub. Its remember and handle keep bounded histories of tool rounds
     * and request ids, its cts is the token ModelWaitWatch links to, and its token and account are
     * what RideNext.loginFor checks against the current session. SignOutHold counts working runs, so
     * every runStarted must be matched by exactly one runStopped for the last stop to be reported.
     */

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
        class Wire : WireAdapter<StoredConversation>({ fromJson(it) })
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


    /** Runs the work on a background thread and waits until it reaches its first wait or ends. */
    private fun handing(type: String, work: () -> Unit) {
        // Counted down by firstAwait or by the finally block, whichever comes first; a second
        // countDown does nothing, because a CountDownLatch never goes below zero.
        val gate = CountDownLatch(1)
        Bg.run {
            // The latch is set on the worker thread so firstAwait, called from inside work, finds
            // it; removing it in finally stops later work on the same thread from counting down a
            // latch that is not its own.
            dispatchGate.set(gate)
            try {
                work()
            } catch (e: Exception) {
                // Exceptions thrown by work happen on the Bg thread, so they are reported here;
                // the catch in onWebMessage only sees exceptions on the calling thread.
                post(jobj("type" to "error", "message" to messageOf(e)))
            } finally {
                dispatchGate.remove()
                gate.countDown()
            }
        }
        val reached = try {
            // A handler that returns in 200 ms gives true. One that blocks for 5 s without calling
            // firstAwait gives false after 1000 ms, and its work keeps running.
            gate.await(1000, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // The flag is restored and the caller returns at once; the work itself keeps running
            // in the background.
            Thread.currentThread().interrupt()
            return
        }
        if (!reached) {
            dispatchLate.incrementAndGet()
            Log.write("dispatch: '$type' did not reach a wait within 1000 ms — the next message is taken beside it")
        }
    }

    private fun firstAwait() {
        // Only the first call in a handler counts down; after that, and outside handing, the latch
        // is gone and this returns at once.
        val latch = dispatchGate.get() ?: return
        dispatchGate.remove()
        latch.countDown()
    }

    /** Waits up to [ms] for the task; a timeout, failure or cancellation is ignored. */
    private fun waitUpTo(task: Future<*>?, ms: Long) {
        if (task == null) return
        try {
            task.get(ms, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
        } catch (e: ExecutionException) {
        } catch (e: CancellationException) {
        } catch (e: InterruptedException) {
            // Only the interrupt flag is restored; the caller carries on as if the wait had timed
            // out.
            Thread.currentThread().interrupt()
        }
    }

    /** Waits for the task and rethrows the cause of its failure. */
    private fun <T> awaitTask(task: Future<T>): T = try {
        task.get()
    } catch (e: ExecutionException) {
        // Callers see the original exception rather than the wrapper; the wrapper is thrown only
        // when there is no cause.
        throw e.cause ?: e
    }

    fun onWebMessage(msg: JsonObject?) {
        if (msg == null) return
        // Load the stored token into the client on the first message.
        if (opened.compareAndSet(false, true)) {
            client.setToken(TokenStore.get())
            val who = getAccountAtOpen()
            if (who == null) Log.write("open: nobody was signed in on this profile")
        }
        val type = str(msg, "type")
        Log.write("in: $type")
        // A message without a type is logged as "in: null" and then dropped.
        if (type == null) return
        try {
            when (type) {
                "pickImage" -> handing(type) { pickImage() }
                "send" -> handing(type) {
                    runLoop(
                        str(msg, "text") ?: "",
                        str(msg, "approvalMode"),
                        asBool(msg["supervisor"]),
                        asBool(msg["verbose"]),
                        asStringArray(msg["images"]),
                        docTexts(msg["docs"]),
                        str(msg["shown"])
                    )
                }
                "history" -> handing(type) { openHistory() }
                "ready" -> handing(type) {
                    // The state is sent first, so the page knows the backend and sign-in before
                    // the restored turns and the run state arrive; pickUpRuns is not waited for.
                    ensureLoaded(); sendState()
                    val shown = history
                    if (shown.isNotEmpty()) post(jobj("type" to "restore", "turns" to shown))
                    sayStoreLine()
                    syncRunState(); Bg.run { pickUpRuns() }
                }
                "login" -> handing(type) { signIn() }
                "stop" -> handing(type) {
                    // Stop the run of this conversation; the page is answered
                    // only after the backend stop has been waited for.
                    var stopCall: Future<*>? = null
                    val conv = convId
                    val r = runFor(conv)
                    if (r != null) {
                        // Take the run id and mark the run as stopping.
                        val stopId = r.runId
                        // The id is cleared before the backend is told, so a second "stop" finds
                        // no id, makes no backend call and only cancels and answers.
                        r.runId = null
                        r.stopRequested = true
                        // A run waiting on an approval, a question or an offer ends right away.
                        if (r.pending != null || r.question != null || r.offer != null) {
                            endRun(conv); post(jobj("type" to "done"))
                        }
                        // Tell the backend to stop, in the background.
                        val c = client
                        // A null or empty id means no backend call; stopCall stays null and both waits
                        // below return at once.
                        stopCall = if (stopId.isNullOrEmpty()) null
                              else Bg.call { c.stopRun(stopId) }
                        if (r.streaming) {
                            // A streaming run waits up to 3 s for the backend stop before it is cancelled.
                            if (stopCall != null) firstAwait()
                            waitUpTo(stopCall, 3_000)
                        }
                        // Every run that is found is cancelled here, whether it was streaming or
                        // not, and only after the waits.
                        r.cts.cancel()
                    }
                    // Wait up to 10 s for the backend stop before confirming.
                    if (stopCall != null) firstAwait()
                    waitUpTo(stopCall, 10_000)
                    post(jobj("type" to "stopAnswered"))
                }
                "pickDoc" -> handing(type) { pickDoc() }
                "pickRef" -> handing(type) { pickRef() }
                "addFile" -> handing(type) { addFile() }
                "approve" -> handing(type) {
                    approve(str(msg, "approvalId") ?: "", obj(msg, "approvals") ?: JsonObject(),
                        str(msg, "approvalMode"),
                        always = arr(msg, "always")?.mapNotNull { str(it) }?.filter { it.isNotEmpty() })
                }
                "runSteps" -> handing(type) {
                    // The reply goes to the conversation that asked.
                    val conv = convId
                    // Load the current token first.
                    client.setToken(TokenStore.get())
                    val runs = JsonArray()
                    // Deduplicate and limit to 16 ids so one history does not
                    // trigger many backend calls.
                    val ids = (arr(msg, "runIds") ?: JsonArray()).mapNotNull { str(it) }.distinct().take(16)
                    for (id in ids) {
                        // Called on every pass, but only the first call releases the dispatcher.
                        firstAwait()
                        // An id with no reply is left out of the result rather than sent as empty.
                        val s = client.runSteps(id) ?: continue
                        runs.add(jobj("runId" to id, "steps" to s["steps"], "stop_reason" to s["stop_reason"]))
                    }
                    postTo(conv, jobj("type" to "runSteps", "runs" to runs))
                }
                "openDocument" -> handing(type) {
                    openDocument(str(msg, "href") ?: "", str(msg, "name") ?: "")
                }
                "answer" -> handing(type) {
                    answer(str(msg, "requestId"), str(msg, "questionId"), arr(msg, "choice"),
                        str(msg, "other"), str(msg, "approvalMode"))
                }
                "setApprovalMode" -> {
                    // Only "ask" and "auto" take effect at once; the choice is remembered either way.
                    str(msg, "mode").let { if (it == "ask" || it == "auto") liveMode = it }
                    rememberApprovalMode(str(msg, "mode"))
                }
                "newSession" -> newChat()
                "transcribe" -> handing(type) {
                    // With an 'id' the message is a dictation request; without one
                    // the audio is transcribed directly.
                    if (present(msg, "id")) dictation(msg)
                    else transcribe(str(msg, "audio") ?: "", str(msg, "mime") ?: "audio/webm")
                }
                "modelActivity" -> handing(type) { sendModelActivity() }
                "refreshModels" -> handing(type) { sendModels() }
                "switchModel" -> switchModel(str(msg, "name"))
                "inject" -> handing(type) { injectMidRun(str(msg, "text") ?: "") }
                "resumeRun" -> handing(type) {
                    val id = str(msg, "runId") ?: ""
                    resumeOffered(id)
                }
                "deleteDoc" -> handing(type) { deleteDoc(str(msg, "sid") ?: "", str(msg, "name") ?: "", str(msg, "account") ?: "") }
                "withdraw" -> handing(type) {
                    // Ask the backend to withdraw an injected message. A withdrawn
                    // message leaves the waiting list; otherwise it is marked read.
                    val conv = convId
                    val rid = runFor(conv)?.runId
                    val wid = str(msg, "id")
                    firstAwait()
                    val w = client.withdrawInject(rid, wid)
                    // withdrawn is null when there is no reply or "ok" is not true; the waiting
                    // list is then left alone, and the page gets null.
                    val withdrawn =
                        if (w != null && bool(w, "ok") == true) bool(w, "withdrawn") else null
                    // The run is looked up again because it may have ended during the backend
                    // call.
                    runFor(conv)?.let {
                        // Both kinds of change to the waiting list happen under the list's own
                        // monitor.
                        if (withdrawn != null) synchronized(it.waiting) {
                            if (withdrawn)
                                it.waiting.removeAll { q -> str(q, "id") == wid }
                            else
                                it.waiting.filter { q -> str(q, "id") == wid }
                                    .forEach { q -> q.addProperty("read", true) }
                        }
                    }
                    postTo(conv, jobj("type" to "withdrawn", "id" to wid, "withdrawn" to withdrawn))
                }
            }
        } catch (e: Exception) {
            post(jobj("type" to "error", "message" to messageOf(e)))
        }
    }

    private fun sendState() {
        syncClientBase()
        var token = TokenStore.get()
        // An expired token is cleared unless the sign-out hold keeps it.
        if (!token.isNullOrEmpty() && isExpired(token) && !signOutHold.hold(token)) {
            try { TokenStore.clear() } catch (_: Exception) {}
            token = null
        }
        client.setToken(token)
        syncConversationStore(token)
        val opts = getOptions()
        val role = getPref("role") ?: "user"
        // Each state send resets liveMode from the stored options, replacing any mode that
        // setApprovalMode made live.
        liveMode = approvalModeWire(opts)
        post(jobj(
            "type" to "state",
            "backend" to client.baseUrl,
            "authed" to !token.isNullOrEmpty(),
            "approvalMode" to approvalModeWire(opts),
            "role" to role,
            "isAdmin" to (role == "admin"),
            "version" to version(),
            "language" to Locale.getDefault().toLanguageTag()
        ))
        // Health, models and features are each fetched on their own Bg thread, and only when a
        // token remains.
        if (!token.isNullOrEmpty()) {
            Bg.run { sendHealth() }
            // Restore the stored model choice if none is selected yet.
            if (selectedModel == null) restoreModel()
            Bg.run { sendModels() }
            Bg.run { sendFeatures() }
        }
    }

    private fun sendHealth() {
        // Any failure reports "offline", while a reply with no status reports "unknown".
        try {
            val h = client.health()
            val s = str(h, "status") ?: "unknown"
            post(jobj("type" to "health", "status" to s))
        } catch (e: Exception) {
            post(jobj("type" to "health", "status" to "offline"))
        }
    }

    private fun sendModelActivity() {
        try {
            // Let the dispatcher move on before the backend call.
            firstAwait()
            val a = client.modelActivity()
            val proc = a?.get("processing")
            val msg = JsonObject()
            msg.addProperty("type", "modelActivity")
            // processing is passed on only when it is a JSON boolean; a string such as "yes"
            // becomes null.
            msg.add("processing", if (proc != null && proc.isJsonPrimitive && proc.asJsonPrimitive.isBoolean) proc else JsonNull.INSTANCE)
            msg.add("attributable", a?.get("attributable") ?: JsonNull.INSTANCE)
            msg.add("others", a?.get("others") ?: JsonNull.INSTANCE)
            msg.add("models", arr(a, "models") ?: JsonArray())
            post(msg)
        } catch (_: Exception) {
            // The fallback has no "attributable" or "others" fields.
            post(jobj("type" to "modelActivity", "processing" to null, "models" to JsonArray()))
        }
    }

    /** Handles an expired stored token. */
    private fun sessionTick() {
        try {
            // A failure to read the token ends the tick quietly, and the outer catch keeps this
            // method from ever throwing.
            val tok = try { TokenStore.get() } catch (_: Exception) { return }
            if (tok.isNullOrEmpty() || !isExpired(tok)) return
            handleSessionExpired()
        } catch (_: Exception) {
        }
    }

    /*
     * Holds one chat session's conversation state and recovers runs that broke while the server was
     * unreachable or restarting. A message typed during a run goes through injectMidRun to the client.
     * It is then queued on the run's waiting list or recorded by recordFollowupFor as a user turn,
     * either in the on-screen history or in the stored conversation. rideOut loops when a run breaks:
     * it lists the server's runs under the run's own login and lets Recovery choose to resume, attach,
     * repost, wait or offer. It then hands resumeAndFollow, follow or repost the step until one
     * returns a kind other than "again". history and convId are shared under stateLock, waitingFor
     * drives the server-wait notice, and accountEpoch fences out rides begun under an earlier account.
     */

  /**
   * Blank input returns without a request. Example: with an ok answer, id "m1" queues the text on
   * the run's waiting list, while an ok answer without an id records it as a user turn instead.
   */
  private fun injectMidRun(text: String?) {
    val t = (text ?: "").trim()
    if (t.isEmpty()) return
    val conv = convId
    val run = runFor(conv)
    val rid = run?.runId
    val turnId = newTurnId()
    // Without a run id there is nothing to inject into.
    val answer = if (rid.isNullOrEmpty()) null else {
      firstAwait()
      client.inject(rid, t, turnId)
    }
    // A missing answer (no run id) counts as failure, so the reply then goes through post rather
    // than postTo.
    val ok = answer != null && answer.bool("ok") == true
    val id = str(answer?.get("id"))
    val reply = jobj("type" to "injected", "ok" to ok, "text" to t, "id" to id,
      "turnId" to if (id != null) turnId else null)
    // Queue the message on the run only while that same run is still live, and
    // never twice for an id the run already took.
    if (ok && id != null && run != null && runFor(conv) === run) {
      synchronized(run.waiting) {
        // recordFollowupFor marks both the server id and the client turn id as taken, so a message
        // the run already confirmed before this answer arrived is not queued again.
        if (id !in run.taken && turnId !in run.taken &&
          run.waiting.none { it.str("id") == id }) {
          run.waiting.add(jobj("id" to id, "turnId" to turnId, "text" to t, "read" to false))
        }
      }
    }
    // Only record the turn locally when the server gave no injected id.
    if (ok && id == null && run != null && !run.stopRequested) {
      recordFollowupFor(conv, jobj("client_turn_id" to turnId, "text" to t))
    }
    // Post to the conversation the message was sent from; the user may have switched since.
    if (ok) postTo(conv, reply) else post(reply)
  }

  /** Records a message injected into a run as a user turn of [conv]. */
  private fun recordFollowupFor(conv: String, frame: JsonElement?) {
    val f = frame.asObj()
    val taker = runFor(conv)
    if (taker != null) {
      val fid = str(f?.get("id"))
      val ftid = str(f?.get("client_turn_id"))
      synchronized(taker.waiting) {
        if (fid != null) taker.taken.add(fid)
        if (ftid != null) taker.taken.add(ftid)
        taker.waiting.removeAll {
          (fid != null && it.str("id") == fid) ||
            (ftid != null && it.str("turnId") == ftid)
        }
      }
    }
    // A frame without a client_turn_id only updates the run's taken and waiting lists; no turn is
    // written.
    val tid = turnId(f?.get("client_turn_id")) ?: return
    val text = str(f?.get("text"))
    if (text.isNullOrBlank()) return
    // History is shared with other threads; change it under stateLock.
    var onScreen = false; var added = false
    var savedTurns: List<ConversationTurn> = emptyList(); var savedPath: String? = null
    synchronized(stateLock) {
      // Only the conversation on screen is changed in memory; any other conversation is written to
      // the store below.
      if (conv == convId) {
        onScreen = true
        if (history.none { it.clientTurnId == tid }) {
          history.add(ConversationTurn("user", text).apply { clientTurnId = tid })
          // Keep only the last 16 turns.
          if (history.size > 16) history = CopyOnWriteArrayList(history.drop(history.size - 16))
          added = true
          // Taken inside the lock so the persist outside it writes the list and path that belong
          // to this conversation.
          savedTurns = history; savedPath = convPath
        }
      }
    }
    if (onScreen) {
      if (added) persist(conv, savedTurns, savedPath)
      return
    }
    try {
      // The duplicate check is repeated inside the store lock so two concurrent calls cannot both
      // append the same turn id.
      underStoreLock {
        if (loadConvTurns(conv).any { it.clientTurnId == tid }) return@underStoreLock
        persist(conv,
              loadConvTurns(conv) + ConversationTurn("user", text).apply { clientTurnId = tid },
              convPath(conv))
      }
    } catch (e: Exception) {
    }
  }

  /** Turns the server-wait notice for [conv] on or off; does nothing if it is already so. */
  private fun waitingOn(conv: String, on: Boolean) {
    synchronized(waitingFor) {
      // Check and change happen together under the lock, so only the caller that actually flips
      // the state logs and posts; two overlapping rides turning it on give one notice.
      if (on == (conv in waitingFor)) return
      if (on) waitingFor.add(conv) else waitingFor.remove(conv)
    }
    Log.write(if (on) "the appliance is not answering — the task is waiting for it (up to 3 minutes)"
            else "stopped waiting for the appliance")
    postTo(conv, jobj(
      "type" to "serverWait", "on" to on,
      "text" to "The server is restarting — this task will continue.",
    ))
  }

  /** Whether [conv] is currently waiting on the server. */
  private fun isWaiting(conv: String?): Boolean =
    synchronized(waitingFor) { conv != null && conv in waitingFor }

  /** Ends a ride whose sign-in the server no longer accepts. */
  private fun refusedWhileRiding(): RideNext {
    // The session is handled as expired before the ride ends with an error result.
    handleSessionExpired()
    return RideNext().apply {
      kind = "error"
      message = "Stopped: your sign-in is no longer accepted, so this run could not continue. Sign in again to continue."
    }
  }

  /**
   * Loops until a step succeeds, the ride is stopped, or the search times out. Each pass either
   * uses the pending resume or asks Recovery for a decision from the server's run list.
   */
  private fun rideOut(conv: String, run: RunState?, epoch: Int, t: Trouble): RideNext {
    if (run == null) return RideNext.gone(t.restart, t.cause)
    val ct = run.cts
    // Remember every run id the park reported for this run.
    t.parked?.let { p -> for (id in p.runIds) learnId(run, id) }

    // The model refused: hand the turn back as an offer instead of re-asking it.
    if (t.parked?.reason == "model_unavailable") {
      return RideNext().apply {
        kind = "offer"
        runId = t.parked?.runIds?.firstOrNull() ?: run.runId
      }
    }

    val waitSince = t.since ?: Recovery.now()
    var restartSeen = t.restart
    // A parked run's retryAfterMs delays the first try; otherwise it starts at once.
    var pause: Int = t.parked?.retryAfterMs ?: 0
    var resumeId = t.resume
    var tries = 0

    // Whether this ride has to end: cancelled, stopped, superseded, or from another account.
    fun stopped(): Boolean =
      ct.isCancelled || run.stopRequested || epoch != accountEpoch.get() || runFor(conv) !== run

    // The wait notice only shows once a restart has been seen.
    fun waiting(on: Boolean) = waitingOn(conv, on && restartSeen)

    val chasing = run.runId ?: "?"
    Log.write("ride-out: looking for run $chasing (" +
      (if (t.parked != null) "parked: ${t.parked?.reason}" else if (restartSeen) "restart" else "no restart seen") + ")")
    waiting(true)
    try {
    while (true) {
      tries += 1
      if (pause > 0) { firstAwait(); Recovery.sleep(pause, ct) }
      pause = 0

      if (stopped()) return RideNext.of("stopped")
      // Give up after three minutes of looking, never on the first try.
      if (tries > 1 && Recovery.elapsedMs(waitSince) > Recovery.BUDGET_MS) {
        return RideNext.gone(restartSeen, t.cause)
      }

      val intended = resumeId
      val d: RecoveryDecision = if (intended != null) {
        // Cleared so a Resume is attempted only once; later passes list runs instead.
        resumeId = null
        RecoveryDecision.of("resume", intended, "the person pressed Resume")
      } else {
        // Ask with the login this run belongs to; stop if it is no longer held.
        val login = RideNext.loginFor(run) ?: return RideNext.accountChanged()
        val c = client
        // Each list call carries the run's own login, which may differ from the client's current
        // token.
        c.setToken(login)
        val list = try {
          firstAwait(); c.listRuns(ct)
        } catch (e: Exception) {
          if (stopped()) return RideNext.of("stopped")
          restartSeen = true; waiting(true)
          pause = Recovery.backoffMs(tries); continue
        }
        when {
          list.status == 401 -> return refusedWhileRiding()
          list.status == 404 -> return RideNext.gone(restartSeen, t.cause)
          // Any other status, such as 503, is treated like a failed request.
          list.status != 200 -> {
            restartSeen = true; waiting(true)
            pause = Recovery.backoffMs(tries); continue
          }
        }
        // The primary id (possibly null) plus all alternate ids let Recovery match the run under
        // any id it was known by.
        val ids = ArrayList<String?>().apply { add(run.runId); addAll(run.altIds) }
        Recovery.decide(list.data, ids.filterNotNull(), run.finalSeen, run.lastRound != null,
          run.pausesAsked, run.reposted)
      }
      val askedFor = d.pause
      if (d.kind == "attach" && askedFor != null) {
        run.pausesAsked += askedFor
        // Capped at 64 entries: the 65th add removes the oldest.
        if (run.pausesAsked.size > 64) run.pausesAsked.removeAt(0)
      }
      val resent = d.requestId
      if (d.kind == "repost" && resent != null) {
        run.reposted += resent
        if (run.reposted.size > 64) run.reposted.removeAt(0)
      }
      Log.write("ride-out: ${d.kind} — ${d.why}")

      if (d.kind == "offer") {
        return RideNext().apply {
          kind = "offer"
          runId = d.runId
        }
      }
      if (d.kind == "wait") {
        // Waiting only makes sense once a restart has been seen.
        if (!restartSeen) return RideNext.gone(false, t.cause)
        pause = Recovery.backoffMs(tries)
        continue
      }
      // A ride from a previous account must not continue.
      if (epoch != accountEpoch.get()) return RideNext.of("stopped")
      waiting(false)
      val step = when (d.kind) {
        "resume" -> resumeAndFollow(conv, run, d.runId)
        "attach" -> follow(conv, run, d.runId)
        else     -> repost(conv, run, d.requestId)
      }
      // Any kind other than "again" is the ride's result and ends it.
      if (step.kind != "again") return step
      if (stopped()) return RideNext.of("stopped")
      val stepParked = step.parked
      // A refusal reported by the step is handed back as an offer too.
      if (stepParked != null && stepParked.reason == "model_unavailable") {
        return RideNext().apply {
          kind = "offer"
          runId = stepParked.runIds.firstOrNull() ?: d.runId
        }
      }
      // A step that restarted or parked counts as a restart.
      if (step.restart || stepParked != null) restartSeen = true
      waiting(true)
      // The step's own pause wins, then the parked retryAfterMs, then the back-off for this try.
      pause = step.pause ?: stepParked?.retryAfterMs ?: Recovery.backoffMs(tries)
    }
    } finally {
      // Every exit clears the wait notice.
      waitingOn(conv, false)
    }
  }

  /** Body for a resume POST — same caller capabilities as the original turn. */
  private fun resumeBody(conv: String, run: RunState): JsonObject {
    val cfg = getOptions()
    val ws = safeWorkspace()
    val ctx = jobj("cap_enforcement" to cfg.enforceCapabilityTokens, "conversation_id" to conv)
    val root = ws?.root
    // cwd is sent only when the workspace has a non-empty root.
    if (!root.isNullOrEmpty()) ctx.addProperty("cwd", root)
    // The resume carries the client capabilities again.
    ctx.add("client_caps", ClientCapabilities.json)
    // Resume under the run's own mode; fall back to the current setting only if it has none.
    val mode = run.mode ?: approvalModeWire(cfg)
    return jobj(
      "context" to ctx, "client_tools" to true,
      "client_machine_tools" to LocalToolExecutor.MACHINE_TOOLS,
      "client_os" to BackendClient.clientOs(),
      "approval_mode" to mode, "supervisor_mode" to run.supervisor,
    )
  }

  /**
   * Resumes [runId] on the server and follows it. Anything but an accepted or
   * already-running resume hands back an end or `'again'` with the server's back-off.
   */
  private fun resumeAndFollow(conv: String, run: RunState, runId: String?): RideNext {
    // Example: a 503 with retryAfterMs 2000 returns again(true, 2000), and rideOut then sleeps
    // 2000 ms before its next pass.
    val answer: BackendClient.ResumeAnswer
    try {
      val body = resumeBody(conv, run)
      val login = RideNext.loginFor(run) ?: return RideNext.accountChanged()
      val c = client
      c.setToken(login)
      firstAwait()
      answer = c.resumeRun(runId, body, run.cts)
    } catch (e: Exception) {
      // A failed request means stopped if the run was cancelled, else again with the restart flag
      // set.
      return if (run.cts.isCancelled) RideNext.of("stopped") else RideNext.again(true)
    }
    Log.write("ride-out: resume $runId -> HTTP ${answer.status}")
    return when {
      answer.status == 202 -> {
        val d = answer.data.asObj()
        // The accepted answer may carry new run ids; following uses its run_id, falling back to
        // the requested one.
        learnIds(run, d)
        run.finalSeen = false; run.seenInBuffer = 0 // a fresh attempt starts over
        follow(conv, run, str(d?.get("run_id")) ?: runId)
      }
      // 409: the run is already going; re-attach to it.
      answer.status == 409 -> follow(conv, run, runId)
      answer.status == 401 -> refusedWhileRiding()
      else -> RideNext.again(answer.status >= 500, pause = answer.retryAfterMs)
    }
  }

    /*
     * Carries a chat run through to its end. follow reads a run's event stream and repost resends a
     * stored tool-result round. Both return a RideNext, which settle turns into messages for the
     * conversation, and continueWith handles a result. That result may pause on an approval, a
     * question or client tools, or it ends with the final answer and "done". resumeOffered runs a run
     * that was offered for resuming. Every backend call first sets the token from
     * RideNext.loginFor(run). Work is dropped when accountEpoch moves while the token is refreshed.
     */

    /**
     * Attaches to the run's stream and collects frames, then decides the outcome after the stream
     * ends or throws: result, stopped, error, or ride again.
     */
    private fun follow(conv: String, run: RunState, streamRunId: String?): RideNext {
        val ct = run.cts
        val sawDone = Ref.BooleanRef()
        val final = Ref.ObjectRef<JsonObject?>()
        val errored = Ref.ObjectRef<JsonObject?>()
        val parked = Ref.ObjectRef<ParkedException?>()
        val at = Ref.IntRef()
        // Frames already delivered from this run's own buffer.
        val seen = run.seenInBuffer
        // A null login means the run's account is no longer the one signed in, so nothing is
        // attached.
        val login = RideNext.loginFor(run) ?: return RideNext.accountChanged()
        val c = client
        c.setToken(login)
        try {
            c.attachRun(streamRunId, { event: LoopEvent ->
                // An error counts only while no final has arrived, so a final always wins over
                // errors in the same stream.
                followEvent(sawDone, final, parked, run, errored, at, seen, conv, event)
            }, ct)
        } catch (e: UnauthorizedAccessException) {
            return refusedWhileRiding()
        } catch (e: Exception) {
            // A cancelled token reports a stop before any retry decision is made.
            if (ct.isCancelled) return RideNext.of("stopped")
            // The flag given to again is true only for a transport failure or a status of 500 or
            // more, so 503 gives true and 404 gives false.
            if (final.element == null) {
                // Without a final, only a transport failure or a server error is worth retrying.
                return RideNext.again(
                    Recovery.isTransport(e) || (e is HttpStatusException && e.status >= 500))
            }
            // fall through — the final has already landed
        }
        val fin = final.element
        if (fin != null) {
            run.finalSeen = true
            learnIds(run, fin)
            // via "attach" with bare false is what settle passes on as announced.
            return RideNext().apply { kind = "result"; data = fin; via = "attach"; bare = at.element == 0 }
        }
        if (ct.isCancelled) return RideNext.of("stopped")
        val pk = parked.element
        if (pk != null) {
            return RideNext.again(pk.reason != "model_unavailable", pk)
        }
        val err = errored.element
        if (err != null) {
            val et = str(err.get("error"))
            // A run the server cannot find is ridden again rather than shown as an error.
            if (et != null && Regex("run not found", RegexOption.IGNORE_CASE).containsMatchIn(et)) return RideNext.again()
            return RideNext().apply { kind = "error"; errorId = str(err.get("error_id")) }
        }
        // Reached when a final frame came but its result did not yield an object.
        if (sawDone.element) return RideNext().apply { kind = "error" }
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
        val login = RideNext.loginFor(run) ?: return RideNext.accountChanged()
        val c = client
        c.setToken(login)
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
            return runClientTools(asObj(pct) ?: JsonObject(), run?.mode ?: "ask", cursor, epoch, announced, conv, run?.meta, run)
        }
        val finalReasoning = str(r?.get("final_reasoning"))?.trim() ?: ""
        // Thinking text, then the final.
        if (finalReasoning.isNotEmpty()) postTo(conv, jobj("type" to "event", "kind" to "think", "payload" to finalReasoning))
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

    /*
     * Follows agent runs on the appliance for this editor's stored conversations, picks up runs still
     * open there after the editor restarts, and downloads chat documents into the workspace.
     * pickUpRuns checks that a live sign-in matches the conversation store, then lists the appliance's
     * runs and hands each eligible one to a background task. There it is followed again (takeUp), has
     * its waiting card offered back (offerPauseBack), or is stopped (endInterrupted). Every handler
     * first claims the conversation and registers its RunState in runs under the map's lock. Each also
     * compares the accountEpoch value captured at pick-up with the current one, so work begun for an
     * earlier account is dropped.
     */

    // ================================================================
    // Pick up runs left on the appliance
    // ================================================================

    private fun pickUpRuns() {
        // Any exception ends the whole pick-up with a single log line; tasks already handed to Bg
        // keep running.
        try {
            val token = TokenStore.get()
            val account = accountOf(token)
            val key = storeKey
            val c = client
            // Stops when no account is signed in, the token has expired, or the store key is not
            // the one this account, URL and root would produce.
            if (account.isNullOrEmpty() || isExpired(token)
                || key == null || key != conversationStoreKey(account, c.baseUrl, storeRoot)
            ) return // nobody is signed in, or the store is not this account's
            // Captured before the network call, so a sign-out or account switch during listRuns is
            // noticed below and in each handler.
            val epoch = accountEpoch.get()
            // Ids of the conversations stored for this account.
            val chats = loadConversations().list.mapNotNull { it.id }.toHashSet()
            if (chats.isEmpty()) return // a run found with no home here has no label to take up
            // The token goes onto the shared client, and the handlers set it again before their
            // own calls.
            c.setToken(token)
            val listed = c.listRuns(Cancel.NONE)
            if (listed.status != 200 || epoch != accountEpoch.get()
                || RideNext.loginFor(token, account) == null
            ) return
            // A reply with no "runs" array is treated as an empty list.
            val array = arr(asObj(listed.data), "runs") ?: JsonArray()
            for (r in objects(array)) {
                val conv = str(r.get("conversation_id"))
                val id = str(r.get("run_id")) ?: continue
                val state = r.get("state")
                // Example: {"state":"live","done":false} counts as live, while
                // {"state":"finished","done":false} does not and is kept only if pausedFor names
                // what it waits for.
                val live = (state == null || state.isJsonNull || str(state) == "live")
                    && bool(r, "done") == false
                val paused = pausedFor(r)
                // Runs with no conversation id, runs neither live nor paused, and runs of
                // conversations not stored for this account are skipped.
                if (conv == null || !(live || paused != null) || conv !in chats) continue
                if (runFor(conv) != null) {
                    // Already followed here.
                    continue
                }
                // An id that knowRun turns down is not dispatched; the handlers remove the id
                // again when their claim fails, so a later pick-up retries it.
                if (!knowRun(id)) continue
                // Work waiting for a tool on this machine has no tool now,
                // whichever editor it was started from.
                if (paused == "tools") {
                    // Checked before the general pause case, because a run waiting for tools must
                    // be stopped rather than offered back.
                    Bg.run { endInterrupted(conv, r, token, account, epoch) }
                    continue
                }
                // Anything else waits for an answer from the person.
                if (paused != null) {
                    Bg.run { offerPauseBack(conv, r, paused, token, account, epoch) }
                    continue
                }
                Bg.run { takeUp(conv, r, token, account, epoch) }
            }
        } catch (e: Exception) {
            Log.write("pick-up: the appliance's runs could not be read — ${messageOf(e)}")
        }
    }

    /** Follow again a live run found on the appliance for a stored
     * conversation. */
    private fun takeUp(conv: String, r: JsonObject, token: String?, account: String?, epoch: Int) {
        val opts = getOptions()
        // Checked again on the background thread, since the account may have changed or a run may
        // have started for this conversation after dispatch.
        if (epoch != accountEpoch.get() || runFor(conv) != null) return
        if (!claim(conv)) {
            // Another editor is already looking after this run.
            Log.write("pick-up: run ${str(r.get("run_id"))} is followed by another editor here — not followed twice")
            // Forget the id, so a later pick-up looks at this run again.
            synchronized(knownRuns) { str(r.get("run_id"))?.let { knownRuns.remove(it) } }
            return
        }
        val run = RunState().apply {
            runId = str(r.get("run_id"))
            // The run is followed again under this editor's approval setting.
            mode = approvalModeWire(opts)
            supervisor = false
            this.token = token
            this.account = account
        }
        learnIds(run, r)
        // The loop run id is recorded as well, so a later pick-up does not dispatch it separately.
        knowRun(str(r.get("loop_run_id")))
        // Puts the run only if the slot is still empty; a run registered by another thread in the
        // meantime wins.
        if (!synchronized(runs) { if (runs.containsKey(conv)) false else { runs[conv] = run; true } }) return

        signOutHold.runStarted()
        Log.write("pick-up: run ${run.runId} was still working on the appliance after a restart of the editor — following it again")
        postTo(conv, jobj("type" to "running", "value" to true))
        var kept = false
        try {
            val trouble = Trouble().apply { restart = false }
            val next = rideOut(conv, run, epoch, trouble)
            // settle reports whether the run's slot is to be kept after the ride ends.
            kept = settle(conv, run, epoch, next, tracePos = 0)
        } catch (ex: Exception) {
            postTo(conv, jobj("type" to "error", "message" to messageOf(ex)))
        } finally {
            // Compared by identity, so a newer RunState for the same conversation is left alone.
            if (runFor(conv) === run) {
                postTo(conv, jobj("type" to "running", "value" to false))
                // A run still holding an approval, a question or an offer keeps its slot so the
                // person's answer can reach it.
                if (!kept && run.pending == null && run.question == null && run.offer == null) {
                    endRun(conv)
                }
            }
            runStoppedWorking()
        }
    }

    /** Offer back the approval or question a run was waiting for when the
     * editor restarted. */
    private fun offerPauseBack(conv: String, r: JsonObject, awaiting: String, token: String?, account: String?, epoch: Int) {
        val opts = getOptions()
        if (epoch != accountEpoch.get() || runFor(conv) != null) return
        if (!claim(conv)) {
            Log.write("pick-up: paused run ${str(r.get("run_id"))} is another editor's here — not offered twice")
            synchronized(knownRuns) { str(r.get("run_id"))?.let { knownRuns.remove(it) } }
            return
        }
        val run = RunState().apply {
            runId = str(r.get("run_id"))
            mode = approvalModeWire(opts)
            supervisor = false
            this.token = token
            this.account = account
        }
        learnIds(run, r)
        knowRun(str(r.get("loop_run_id")))
        if (!synchronized(runs) { if (runs.containsKey(conv)) false else { runs[conv] = run; true } }) return

        // The id the run waits on is read from approval_id for "approval" and from request_id for
        // any other pause.
        val want = str(if (awaiting == "approval") r.get("approval_id") else r.get("request_id"))
        // The card is read by attaching to the run for at most 15 seconds.
        val fin = Ref.ObjectRef<JsonObject?>()
        try {
            // Linked to the run's own cancel, so stopping the run also ends the attach; the
            // finally block cancels it once the 15 000 ms window is over.
            val cut = Cancel.linked(run.cts)
            try {
                cut.cancelAfter(15_000)
                val c = client
                c.setToken(token)
                // Attaches to the loop run when its id is known, otherwise to the run itself; only
                // "final" events are kept, the last one winning.
                c.attachRun(str(r.get("loop_run_id")) ?: run.runId, { ev -> captureFinal(fin, ev) }, cut)
            } finally {
                cut.cancel()
            }
        } catch (e: Exception) {
            Log.write("pick-up: the card of paused run ${run.runId} was not handed back — ${messageOf(e)}")
        }
        // The slot may have been ended or replaced during the wait, and then this run is no longer
        // offered.
        if (runFor(conv) !== run) return
        val shown = if (awaiting == "approval") fin.element?.get("pending_approval") else fin.element?.get("pending_question")
        val card = asObj(shown)
        val named = card?.let { str(if (awaiting == "approval") it.get("approval_id") else it.get("request_id")) }
        // Example: listed approval_id "a1" and a final pending_approval with approval_id "a1" is
        // offered back, while "a2", a missing card or a missing id ends the run.
        if (want.isNullOrEmpty() || named != want || card == null || run.stopRequested || epoch != accountEpoch.get()) {
            // The card read back is not the one the run waits for.
            endRun(conv)
            return
        }

        Log.write("pick-up: run ${run.runId} waited for the person's $awaiting when the editor restarted — offered back")
        if (awaiting == "approval") { run.pending = card; postTo(conv, jobj("type" to "pending", "approval" to card)) }
        else { run.question = card; postTo(conv, jobj("type" to "question", "question" to card)) }
        // The run is no longer working; it waits for the person with its slot held.
        postTo(conv, jobj("type" to "running", "value" to false))
        // The run slot is kept.
    }

    /** Stop on the appliance a run that was waiting for this machine's tools,
     * so those tools are not run again. */
    private fun endInterrupted(conv: String, r: JsonObject, token: String?, account: String?, epoch: Int) {
        if (epoch != accountEpoch.get() || runFor(conv) != null) return
        if (!claim(conv)) {
            Log.write("pick-up: paused run ${str(r.get("run_id"))} is another editor's here — not stopped")
            synchronized(knownRuns) { str(r.get("run_id"))?.let { knownRuns.remove(it) } }
            return
        }
        try {
            Log.write("pick-up: run ${str(r.get("run_id"))} waited for this machine's tools when the editor restarted — stopped, its tools not run again")
            val c = client
            c.setToken(token)
            // Stops it by run_id, not by the loop run id.
            c.stopRun(str(r.get("run_id")))
        } finally {
            // Release the claim unless a run took the slot meanwhile.
            if (runFor(conv) == null) letGoOf(conv)
        }
        // Checked again after the network call, so a conversation is not marked interrupted for a
        // changed account or while a new run holds it.
        if (epoch != accountEpoch.get() || runFor(conv) != null) return
        synchronized(interrupted) { interrupted.add(conv) }
        postTo(conv, jobj("type" to "interruptedByRestart"))
    }

    // ================================================================
    // Documents
    // ================================================================

    /** Download a document linked in the chat into the workspace root and
     * open it. */
    private fun openDocument(href: String, label: String) {
        val i = href.indexOf("/api/artifacts/")
        if (i < 0) {
            post(jobj("type" to "error", "message" to "That is not a document link."))
            return
        }
        val urlPath = href.substring(i)

        val ws = safeWorkspace()
        val root = ws?.root
        if (root.isNullOrEmpty()) {
            post(jobj("type" to "error",
                "message" to "Open a project or folder first — there is nowhere to save the document."))
            return
        }
        val name = artifactFileName(urlPath, label)
        val dest = Paths.get(root, name).toString()
        firstAwait()
        // A file already saved under that name is opened without downloading
        // it again.
        if (!File(dest).isFile) {
            val blob = try {
                val req = HttpRequest.newBuilder(URI.create(client.baseUrl + urlPath)).GET()
                val t = TokenStore.get()
                // The Bearer header is sent only when a non-empty token is stored.
                if (!t.isNullOrEmpty()) req.header("Authorization", "Bearer $t")
                val pending = docHttp.sendAsync(req.build(), HttpResponse.BodyHandlers.ofByteArray())
                val resp = try {
                    // Waits at most 120 seconds; on timeout the request is cancelled before the
                    // exception is rethrown into the outer catch.
                    pending.get(120, TimeUnit.SECONDS)
                } catch (e: TimeoutException) {
                    pending.cancel(true)
                    throw e
                }
                val code = resp.statusCode()
                // 401 and 403 point to an ended session; any other non-2xx code is reported as an
                // expired link.
                if (code !in 200..299) {
                    val why = when (code) {
                        401, 403 -> "Not allowed to download $name. Your session may have ended — sign in again."
                        else -> "$name is not available — the download link has expired. Ask me to create it again."
                    }
                    post(jobj("type" to "error", "message" to why))
                    return
                }
                resp.body()!!
            } catch (e: Exception) {
                post(jobj("type" to "error",
                    "message" to "Could not reach the server, so $name could not be downloaded."))
                return
            }

            try {
                // Files.write creates the file, or truncates one that appeared since the check,
                // before writing the bytes.
                Files.write(Paths.get(dest), blob)
            } catch (e: Exception) {
                post(jobj("type" to "error", "message" to "Could not save $name: ${messageOf(e)}"))
                return
            }
        }
        try {
            // Reached also when the file already existed, so a failure to open is reported with
            // the saved path.
            ui.openDocument(dest)
        } catch (e: Exception) {
            post(jobj("type" to "error",
                "message" to "Saved to $dest, but no application was available to open it."))
        }
    }

    /*
     * Runs the batches of client-side tool calls a server round hands back for one conversation and
     * sends their results back, looping while each reply brings another batch. Each call goes through
     * a journal lookup, an optional action card, a capability-token check and an approval gate before
     * it executes, and its observation is streamed to the conversation at once. After a batch, the
     * results are sent under the run's own login, a dropped connection is ridden out, and the reply
     * decides what comes next: another batch, a pause for approval or a question, or a final answer.
     * The account epoch and the sign-out hold are checked throughout so that stale work stands down
     * instead of sending.
     */

    /**
     * Returns true only when the run paused on an approval or a question. It returns false when it
     * finished, was stopped, the epoch changed or an error occurred. epoch is the account epoch
     * captured when the work began, tracePos is the index of the first trace step not yet
     * announced, and announced means the first batch's cards were already shown.
     */
    private fun runClientTools(req: JsonObject, mode: String?, tracePos: Int, epoch: Int, announced: Boolean, conv: String? = null, meta: JsonObject? = null, run: RunState? = null): Boolean {
        val conv = conv ?: convId
        // The parameters are shadowed by vars so that each loop pass can replace the request, the
        // trace cursor and the announced flag.
        var tracePos = tracePos
        var announced = announced
        var req = req
        firstAwait()
        // Tool execution runs from the workspace root (the opened project), else the process cwd.
        val wsInfo = safeWorkspace()
        // An empty root counts as missing. If user.dir is also absent, tools run from ".".
        val root = wsInfo?.root?.takeIf { it.isNotEmpty() } ?: System.getProperty("user.dir") ?: "."
        val exec = LocalToolExecutor(
            root = root,
            baseUrl = client.baseUrl,
            // Heartbeat posted to the conversation while tools run.
            beat = { postTo(conv, jobj("type" to "beat")) },
            // Asked by the executor when a command needs the sudo password.
            sudoPassword = { sudoPassword() },
            // Consent for a path outside the workspace.
            pathApproved = { p, writing -> confirmTool(if (writing) "write_outside" else "read_outside", jobj("path" to p), "This tool wants to ${if (writing) "write outside" else "read outside"} the workspace.", true) },
            // The sudo verdict on a password the executor tried.
            sudoVerdict = { pw, accepted -> verdict(pw, accepted) },
        )
        // Capability-token enforcement: with "Enforce capability tokens" on and cap_signing present on
        // the round, every client-run call must carry a token verifiable with this box's key.
        // "Allow unsigned (dev)" lets an unsigned server or an unsigned call run anyway.
        val opts = getOptions()
        // These options are read once, so a change made mid-run takes effect only on the next call of
        // this method.
        val enforceCap = opts.enforceCapabilityTokens
        val allowUnsigned = opts.allowUnsignedDev
        // One replay journal scope for the whole run: the intent/done markers let a redelivered
        // batch be answered from the record instead of running its side effects twice.
        val scope = run?.journalScope ?: (run?.runId ?: "local-${newId()}").also { if (run != null) run.journalScope = it }

        // The catches below turn cancellation, expired sessions, account changes and other failures
        // into panel messages.
        try {
            // Each pass handles one batch. It leaves only by return or by exception.
            while (true) {
                // Results are kept in call order and keyed by call id. A later call with the same key
                // overwrites the earlier result.
                val results = LinkedHashMap<String, ToolResult>()
                // Fetch the box key only when the round signals cap_signing true.
                val capSigningPresent = req.get("cap_signing")?.isJsonNull == false
                // cap_signing is tri-state. Absent or JSON null leaves both flags false, and then no
                // token check happens even with enforcement on.
                val capSigning = asBool(req.get("cap_signing"))
                val capSigningTrue = capSigningPresent && capSigning == true
                val capSigningFalse = capSigningPresent && capSigning == false
                // Example: with enforcement on and cap_signing false, every call is denied unless
                // Allow unsigned (dev) is set.
                val capActive = enforceCap && capSigningPresent
                // The box key is fetched only when checks are active and cap_signing is true.
                // Otherwise box stays null.
                val box = if (capActive && capSigningTrue) ensureBoxKey() else null
                // A round with no calls runs nothing but still sends an empty results round.
                val calls = arr(req, "calls") ?: JsonArray()
                // An org approval_mode of "ask" demands a decision on every risky change, even in
                // auto mode; "don't ask again" is not offered then.
                val orgAsks = str(req.get("approval_mode")) == "ask"
                calls.forEach { tok ->
                    // Stop the batch if the account changed or a sign-out hold is active.
                    if (epoch != accountEpoch.get()) return false
                    // The return false on the line above and in the next line is a non-local return.
                    // forEach is inline, so it leaves runClientTools entirely, not just this call.
                    if (signOutHold.held) { stopForRefusal(conv); return false }
                    // Entries that are not objects are skipped and get no result.
                    val call = asObj(tok) ?: return@forEach
                    val name = str(call, "name") ?: ""
                    // The id falls back to the tool name. Two unnamed-id calls to the same tool
                    // therefore share one result key.
                    val id = str(call, "id")?.takeIf { it.isNotEmpty() } ?: name
                    val argsObj = obj(call, "arguments") ?: JsonObject()
                    val roundId = str(req, "request_id")
                    // Replay journal: a result the machine already recorded for this call answers it
                    // instead of running it again. This runs before the capability check.
                    val journalId = str(call.get("id"))
                    // The lookup happens only for calls with a non-empty raw id. That raw id, not the
                    // name fallback, keys the journal.
                    val seen = if (journalId.isNullOrEmpty()) null else journal.answerFor(scope, roundId, journalId, name, argsObj, isTrue(call.get("redelivery")))
                    if (seen != null) {
                        // A journal hit with no stored result is sent as an empty, unsuccessful
                        // result.
                        results[id] = seen.result ?: ToolResult(null, false)
                        // The note tells the model why the call did not run: Done resent a recorded
                        // result, Intent means a start without a recorded end, and anything else means
                        // no record at all.
                        val note = when (seen.from) {
                            JournalSource.Done -> "$name already ran on this machine — its recorded result was sent again; it was not run twice."
                            JournalSource.Intent -> "$name was started on this machine before and its end was never recorded — it was not run again."
                            else -> "$name was handed back after a restart and this machine has no record of running it — it was not run again."
                        }
                        Log.write("journal: $name $id answered from the journal (${seen.from})")
                        postTo(conv, jobj("type" to "event", "kind" to "observe", "payload" to jobj("tool" to name, "observation" to note)))
                        // Only this call is skipped, not the rest of the batch.
                        return@forEach
                    }
                    // Show the action card unless this batch was already announced.
                    if (!announced) {
                        // The card lists this single call with its arguments.
                        postTo(conv, jobj("type" to "event", "kind" to "action", "payload" to jarr(jobj("id" to id, "name" to name, "arguments" to argsObj))))
                    }
                    if (capActive) {
                        val capObj = obj(call, "cap")
                        // An empty string means the call passes. Under cap_signing false, only Allow
                        // unsigned (dev) lets it pass. Under cap_signing true, an unsigned call with
                        // no token needs the dev option, a signing box key triggers verification, and
                        // anything else is denied.
                        val capFail: String = if (capSigningFalse) when {
                            !allowUnsigned -> "server is unsigned (enable Allow unsigned (dev) to run)"
                            else -> ""
                        } else when {
                            isTrue(call.get("cap_unsigned")) && capObj == null ->
                                // Marked unsigned and carrying no token.
                                if (!allowUnsigned) "unsigned args (enable Allow unsigned (dev) to run)" else ""
                            box != null && box.signing -> {
                                // The size check, the clearing and the verification run under one lock
                                // on the shared set, so they never interleave with another
                                // verification.
                                val r = synchronized(seenNonces) {
                                    if (seenNonces.size > 5000) seenNonces.clear() // bound memory
                                    // The token is checked against the box key and key id, and bound
                                    // to this tool name, its arguments, the round's request id and the
                                    // call id. The shared nonce set is handed in.
                                    CapVerify.verify(capObj, str(call, "cap_sig"), CapVerifyParams().apply {
                                        pubPem = box.publicPem
                                        keyId = box.keyId
                                        tool = name
                                        args = argsObj
                                        requestId = str(req, "request_id")
                                        callId = id
                                        seenNonces = this@ChatController.seenNonces
                                    })
                                }
                                // A failed check with no reason becomes "error", which is reported as
                                // "DENIED: capability token error".
                                if (!r.ok) r.reason ?: "error" else ""
                            }
                            else -> "box public key unavailable — cannot verify"
                        }
                        if (capFail.isNotEmpty()) {
                            val observation = "DENIED: capability token $capFail"
                            // The denial is stored as a result, so it is sent back with the batch.
                            results[id] = ToolResult(observation, false)
                            postTo(conv, jobj("type" to "event", "kind" to "observe", "payload" to jobj("tool" to name, "observation" to observation)))
                            return@forEach // denied — fed back so the model understands what was blocked
                        }
                    }
                    // Calls already approved on the card (outside_approved) skip the interactive gate.
                    val approvedOnCard = (arr(call, "outside_approved")?.size() ?: 0) > 0
                    // Risky tools need approval when this conversation isn't in auto mode or the org asks.
                    val ownAsk = liveMode != "auto"
                    // Example: liveMode "auto", an org mode of "ask", a risky tool and no
                    // outside_approved entries leads to a prompt that names the org requirement and
                    // offers no "don't ask again".
                    if ((ownAsk || orgAsks) && LocalToolExecutor.isRiskyTool(name) && !approvedOnCard) {
                        // Tell the panel the run is waiting on the user's decision.
                        postTo(conv, jobj("type" to "awaiting", "on" to true, "tool" to name))
                        var ok = false
                        try {
                            // The org's demand is named on the card when it is the only reason to ask.
                            val orgWhy: String? = if (ownAsk) null else "Your organization requires approval for every change."
                            // File writes and patches use the write confirmation. Everything else uses
                            // the generic tool prompt. The last argument offers "don't ask again" only
                            // when the org does not ask.
                            ok = if (name == "write_file" || name == "apply_patch") confirmWrite(call, orgWhy, !orgAsks) else confirmTool(name, argsObj, orgWhy, !orgAsks)
                        } finally {
                            // finally clears the waiting state even if the prompt throws.
                            postTo(conv, jobj("type" to "awaiting", "on" to false)) // off BEFORE the tool runs
                        }
                        if (!ok) {
                            // A declined call still yields a result, so the model learns it was
                            // blocked.
                            results[id] = ToolResult("BLOCKED: you declined $name", false)
                            return@forEach
                        }
                    }
                    // Re-check before running; the intent is journaled right before execute and
                    // the outcome right after.
                    if (epoch != accountEpoch.get()) return false
                    // Checked again because the approval wait may have been long.
                    if (signOutHold.held) { stopForRefusal(conv); return false }
                    // The intent is recorded before execution and the outcome after it. If the process
                    // dies in between, only the intent remains, and a redelivery gets the
                    // not-run-again note instead of a second run.
                    if (!journalId.isNullOrEmpty()) journal.intent(scope, roundId, journalId, name, argsObj)
                    // outside_approved entries that are not strings are dropped before they reach the
                    // executor.
                    val rt = exec.execute(name, argsObj, arr(call, "outside_approved")?.mapNotNull { str(it) })
                    if (!journalId.isNullOrEmpty()) journal.done(scope, roundId, journalId, name, argsObj, rt)
                    results[id] = rt
                    // Stream the observation now, without waiting for the batch.
                    postTo(conv, jobj("type" to "event", "kind" to "observe", "payload" to jobj("tool" to name, "observation" to rt.observation)))
                }
                // The count comes from results, but the names list every call in the batch, skipped
                // ones included.
                Log.write("tool batch: ran ${results.size} tool(s): " +
                    objects(calls).joinToString(", ") { c -> str(c, "name") ?: "" })
                // Refresh the session and drop the batch if the account changed while the tools ran.
                ensureFreshToken()
                // A change of account during the token refresh drops the whole batch unsent.
                if (epoch != accountEpoch.get()) return false
                // Send under the login the run belongs to; without one the account changed and the
                // results are not sent.
                if (run != null) {
                    val snapshotToken = RideNext.loginFor(run)
                    if (snapshotToken == null) {
                        Log.write("RunClientTools: not sent — the account signed in here changed while the tools ran")
                        postTo(conv, jobj("type" to "error", "message" to "This task stopped: the account signed in here changed while its tools ran on this machine, so their results were not sent."))
                        return false
                    }
                    // The results go under the login captured for the run, not whoever is signed in
                    // now.
                    client.setToken(snapshotToken)
                }
                // The results round; the run remembers it.
                val round = Round()
                round.requestId = str(req, "request_id")
                round.results = results
                // A null mode is sent as "ask".
                round.mode = mode ?: "ask"
                round.context = jobj("cwd" to root, "client_caps" to ClientCapabilities.all)
                round.supervisor = run?.supervisor
                // The run keeps this round.
                run?.remember(round)
                var resp: JsonObject? = null
                var fromAttach = false
                try {
                    // Post the results while waiting out the model and any hold on a previewed bundle.
                    resp = whileModelWait(conv, run, epoch) {
                        whileRoundPreviewed(conv, run, epoch) {
                            // The round's own fields are sent, so what is remembered and what is
                            // posted are the same values.
                            client.toolResult(round.requestId, round.results, round.mode, round.context, round.supervisor, run?.cts ?: Cancel.NONE) { detail -> autoClearSignIn(conv, detail) }
                        }
                    }
                } catch (e: Exception) {
                    // Connection trouble: ride out the drop, then continue from wherever this run landed.
                    if (troubleOf(e, null) == null) throw e
                    // troubleOf is asked twice. The first call, with no message, only decides whether
                    // this is connection trouble and rethrows anything else. The second builds the
                    // user-facing text, and StillDownException gets the lost-connection wording.
                    val t = troubleOf(
                        e,
                        if (e is StillDownException) "Lost connection to the ZenvaTix backend at ${client.baseUrl} — it may have been busy running the model. The run was interrupted; please retry."
                        else "Local tool execution failed: ${messageOf(e)}"
                    ) ?: throw e
                    val next = rideOut(conv, run, epoch, t)
                    // Any outcome other than a result is handed to settle, and its value becomes this
                    // method's return value.
                    if (next.kind != "result") return settle(conv, run, epoch, next, tracePos)
                    resp = next.data
                    // An attach takeover marks the batch as already announced and can move the trace
                    // cursor.
                    fromAttach = next.via == "attach"
                    // A result taken over by attach carries the run's trace cursor; resume the trace there.
                    resp?.get("trace_cursor")?.takeIf { fromAttach && it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asString?.toIntOrNull()?.let { tracePos = it }
                }
                // The log checks more tools first, then a pending approval, then an answer.
                Log.write("tool_result resp -> " + when { resp == null -> "NULL"; present(resp, "pending_client_tools") -> "more_tools"; present(resp, "pending_approval") -> "pending_approval"; present(resp, "answer") -> "answer len=${str(resp, "answer")?.length ?: ""}"; else -> "NO answer/tools/approval (empty terminal)" })
                val trace = arr(resp, "trace")
                // Announce this round's trace steps from tracePos on.
            postAnnouncements(resp, conv, tracePos)
                // Example: with a trace of 7 steps and tracePos 4, steps from 4 on are announced and
                // the cursor moves to 7. A cursor already past the trace length stays where it is.
                if (trace != null && tracePos < trace.size()) tracePos = trace.size()
                // Stop pressed while the tools were running: don't ride another model round.
                if (runFor(conv)?.stopRequested == true) { postTo(conv, jobj("type" to "done")); return false }
                // Another batch loops back with its request. Its cards are shown unless an attach
                // redelivery already showed them.
                if (present(resp, "pending_client_tools")) { // another local batch
                    req = obj(resp, "pending_client_tools") ?: JsonObject()
                    announced = fromAttach // an attach redelivery already showed that call's card
                    continue
                }
                // The model's closing reasoning renders before the answer.
                val finalReasoning = str(resp?.get("final_reasoning"))?.trim() ?: ""
                if (finalReasoning.isNotEmpty()) postTo(conv, jobj("type" to "event", "kind" to "think", "payload" to finalReasoning))
                // The run paused for an approval.
                val pa = at(resp, "pending_approval")
                // Pausing on an approval returns true, and the run keeps what it waits on.
                if (pa != null) { run?.let { it.pending = pa }; postTo(conv, jobj("type" to "pending", "approval" to pa)); return true }
                // The run paused on a question.
                val pq = obj(resp, "pending_question")
                if (pq != null) { run?.let { it.question = pq }; postTo(conv, jobj("type" to "question", "question" to pq)); return true }
                val ans = str(resp, "answer")
                // The answer is recorded only when it is non-empty. The final event is posted either
                // way.
                if (!ans.isNullOrEmpty()) recordAnswerFor(conv, ans, resp, meta)
                postTo(conv, jobj("type" to "event", "kind" to "final", "payload" to resp))
                // The reply is acknowledged only after it has been posted for rendering.
                ackRendered(conv, resp) // mark delivered after the UI rendered it
                postTo(conv, jobj("type" to "done"))
                return false // finished cleanly
            }
        } catch (e: CancellationException) {
            // A cancellation that isn't the run's own cancel is a failure; a user-stopped run that
            // still owns the conversation owes the panel its `done`.
            if (run == null || !run.cts.isCancelled) clientToolsFailed(conv, e)
            else if (run.stopRequested && runFor(conv) === run) postTo(conv, jobj("type" to "done"))
            // Cancellation never falls through to the return at the end. It returns here directly.
            return false
        } catch (_: UnauthorizedAccessException) {
            Log.write("RunClientTools 401 -> session expired")
            // An expired session is handled first. Stopping for refusal follows only if that leaves a
            // sign-out hold in place.
            handleSessionExpired()
            if (signOutHold.held) stopForRefusal(conv)
        } catch (e: AccountChangedException) {
            Log.write("RunClientTools: ${messageOf(e)}")
            // The step that was waiting is dropped, and the panel is told why.
            postTo(conv, jobj("type" to "error", "message" to "This task stopped: the account signed in here changed while its next step waited for the appliance, so that step was not sent."))
        } catch (e: Exception) {
            // Any other failure, including a rethrow from the trouble handling, is reported through
            // the shared failure path.
            clientToolsFailed(conv, e)
        }
        // Reached only after the 401, account-change or generic-failure catches.
        return false // error path (fell out of the try)
    }

    /*
     * Runs chat rounds against the backend and turns their responses into messages for the UI, while
     * background workers report model waits and progress. whileModelWait and whileRoundPreviewed wrap
     * one blocking round call. Each starts a Bg.run worker that polls the client until the round
     * returns, the run stops or is cancelled, the account epoch moves, or the conversation gets a
     * different run. approve takes the open conversation's run, clears its card or question, sends the
     * reply, then routes the response to a new card, a question, client tools or a final answer.
     * dictation transcribes audio and posts the text.
     */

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
        Bg.run { followPreview(rid, over, cts, gate, ended, posted, conv) }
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
        val rid = run?.let { it.altIds.lastOrNull() ?: it.runId }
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
                val s = w.get("waited_s")
                // waiting is only true for a JSON boolean true, so a string "true" reports false.
                // A missing or non-whole waited_s is reported as 0.
                watch.say(
                    on != null && on.isJsonPrimitive && on.asJsonPrimitive.isBoolean && on.asBoolean,
                    wholeNumber(s) ?: 0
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
        val id = turnId(obj?.get("assistant_turn_id"))
        // The client is captured before the background call, so the ack goes through the client
        // that was current at this moment.
        val c = client
        if (id != null && conv == convId) Bg.run { c.ackTurn(conv, id) }
    }

    /**
     * Builds the answer payload and sends it through approve, using the request id as the approval
     * id; missing ids become empty strings. A non-blank other text wins and is trimmed. Otherwise
     * choice becomes an array of the labels str could read, which is empty when choice
     * is null.
     */
    private fun answer(requestId: String?, questionId: String?, choice: JsonArray?, other: String?, approvalMode: String?) {
        val a = jobj("request_id" to (requestId ?: ""), "question_id" to (questionId ?: ""))
        if (!other.isNullOrBlank()) {
            a.addProperty("other", other.trim())
        } else {
            val arr = JsonArray()
            (choice ?: JsonArray()).forEach {
                val label = str(it)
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
            c.setToken(login)
            cr?.handle(approvalId)
            val r = try {
                whileModelWait(conv, cr, epoch) {
                    sendApproval(answer, c, approvalMode, cr, approvalId, approvals, always.orEmpty(), conv)
                }
            } catch (e: Exception) {
                // A round failure that troubleOf recognises is handed to rideOut and settle with
                // trace position 0. The run is ended only if settle did not keep it and it is
                // still the current run. roundAnswered stays false.
                val trouble = troubleOf(e, messageOf(e)) ?: throw e
                val next = rideOut(conv, cr, epoch, trouble)
                val kept = settle(conv, cr, epoch, next, 0)
                if (!kept && cr != null && runFor(conv) == cr) endRun(conv)
                return
            }
            roundAnswered = true
            val trace = arr(r, "trace")
            // Uses trace_cursor, then the trace size, then 0. With no cursor and a five-entry
            // trace, announcements are posted from 5.
            val cursor = wholeNumber(r.get("trace_cursor")) ?: trace?.size() ?: 0
            postAnnouncements(r, conv, cursor)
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
                // Client tools get the trace size as their position, not cursor.
                val pausedAgain = runClientTools(
                    asObj(pct) ?: JsonObject(), approvalMode ?: "ask", trace?.size() ?: 0, epoch, false,
                    conv = conv, meta = cr?.meta, run = cr
                )
                // The run ends only when the tools did not pause it again and it is still the
                // conversation's run.
                if (!pausedAgain && runFor(conv) == cr) endRun(conv)
            } else {
                val finalReasoning = str(r.get("final_reasoning"))?.trim() ?: ""
                // Blank final reasoning is skipped; otherwise it is posted as a think event before
                // the final event.
                if (finalReasoning.isNotEmpty()) {
                    postTo(conv, jobj("type" to "event", "kind" to "think", "payload" to finalReasoning))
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
                Log.write("approve: " + messageOf(e))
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
            postTo(conv, jobj("type" to "error", "message" to messageOf(e)))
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
            val asked = accountOf(token)
            val c = client
            c.setToken(token)
            val b64 = str(msg, "audio") ?: ""
            // Empty or missing audio gives empty bytes, which skips the transcription call and
            // replies with empty text.
            val bytes = if (b64.isEmpty()) ByteArray(0) else fromBase64String(b64)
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
            if (accountOf(TokenStore.get()) != asked) {
                Log.write("dictation: the words were dropped \u2014 the account signed in changed while they were written.")
                reply.addProperty("text", "")
            } else {
                reply.addProperty("text", text)
            }
        } catch (e: Exception) {
            // Any failure, including a bad base64 string or the size limit, gives empty text plus
            // the error message.
            reply.addProperty("text", "")
            reply.addProperty("error", messageOf(e))
        }
        post(reply)
    }

    /*
     * Signs a user in to a backend server, transcribes dictated audio, and keeps one conversation
     * store for each combination of account, server and workspace. Sign-in saves the token and
     * replaces client. syncConversationStore builds a key from the account, client.baseUrl and
     * storeRoot, and compares it with storeKey to decide whether to switch stores. A switch runs
     * entirely inside chatSwitchLock: it saves the shown conversation, bumps accountEpoch, cancels the
     * departing account's runs and reloads history. Results reach the panel as post messages such as
     * transcribed, clear and restore.
     */

    /** Transcribe dictated audio via the backend → transcribed{text[,error]}. A failure posts an empty text plus an error. */
    private fun transcribe(audioB64: String, mime: String) {
        try {
            // Empty input, or base64 that decodes to no bytes, still gets a transcribed reply,
            // with empty text and no error.
            if (audioB64.isEmpty()) {
                post(jobj("type" to "transcribed", "text" to "")); return
            }
            val bytes = fromBase64String(audioB64)
            if (bytes.isEmpty()) {
                post(jobj("type" to "transcribed", "text" to "")); return
            }
            // reject audio over 25MB
            if (bytes.size > 25 * 1024 * 1024) {
                post(jobj("type" to "transcribed", "text" to "", "error" to "audio too large (max 25MB)")); return
            }
            // remember which account the audio was recorded under
            val myToken = TokenStore.get()
            val myAcct = accountOf(myToken)
            val c = client
            c.setToken(myToken)
            firstAwait()
            val text = c.transcribe(bytes, mime.ifEmpty { "audio/webm" })
            // drop the text if the signed-in account changed while it was transcribed
            if (accountOf(TokenStore.get()) != myAcct) {
                Log.write("transcribe: the text was dropped — the account signed in changed while it was transcribed.")
                post(jobj("type" to "transcribed", "text" to ""))
                return
            }
            post(jobj("type" to "transcribed", "text" to (text ?: "")))
        } catch (e: Exception) {
            // Decode errors and backend failures also end in a transcribed message, so the panel
            // always gets a reply.
            post(jobj("type" to "transcribed", "text" to "", "error" to messageOf(e)))
        }
    }

    private fun signIn() {
        // one sign-in at a time: a second click while one is prompting is dropped
        if (!signingIn.compareAndSet(false, true)) {
            Log.write("sign-in: one is already under way — this click starts no second one"); return
        }
        // finally clears the flag even when signInOnce throws or returns early from a cancelled
        // prompt.
        try { signInOnce() } finally { signingIn.set(false) }
    }

    private fun signInOnce() {
        val opts = getOptions()
        val currentUrl = opts.normalizedBaseUrl
        firstAwait()
        val url = promptText("ZenvaTix Sign In", "ZenvaTix server URL", currentUrl)?.trim()
        // A cancelled or blank URL ends sign-in with nothing changed.
        if (url.isNullOrEmpty()) return
        // The new URL is saved to options before the login is tried, and only when it differs from
        // the current one ignoring case.
        if (!url.equals(currentUrl, ignoreCase = true)) opts.baseUrl = url
        // Tokenless client used for the directory list, the login and the second-factor check.
        val probe = BackendClient(url, null)
        var domainId: String? = null
        // A failure to list directories is treated like having none: there is no choice prompt and
        // the sign-in uses a local account.
        val domains = try { probe.domains() } catch (e: Exception) { null }
        if (domains != null && domains.size() > 0) {
            val localChoice = "Local account"
            // the directory used last time is offered first and pre-selected
            val lastName = getPref("lastDomain") ?: ""
            val domArr = domains.objects()
            val lastMatch = domArr.firstOrNull { it.str("id") == lastName }?.str("name")
            val items = ArrayList<String>()
            // Example: with directories Alpha and Beta and lastDomain equal to Beta's id, the list
            // is Beta, Local account, Alpha; otherwise it is Local account, Alpha, Beta.
            if (!lastMatch.isNullOrEmpty()) {
                items.add(lastMatch); items.add(localChoice)
                items.addAll(domArr.map { it.str("name") ?: "" }.filter { it != lastMatch })
            } else {
                items.add(localChoice); items.addAll(domArr.map { it.str("name") ?: "" })
            }
            val chosen = promptChoice("Sign in with…", "Choose how to sign in:", items, items[0]) ?: return
            if (chosen != localChoice) {
                // Matched by name, so with two directories of the same name the first one's id is
                // used.
                domainId = domArr.firstOrNull { it.str("name") == chosen }?.str("id")
            }
        }
        val lastUser = getPref("lastUser") ?: ""
        // a chosen directory asks for the directory username
        val user = promptText("ZenvaTix Sign In", if (domainId != null) "Directory (AD) username" else "ZenvaTix username", lastUser)?.trim()
        if (user.isNullOrEmpty()) return
        val pass = promptText("ZenvaTix Sign In", "Password for $user", "", true)
        if (pass.isNullOrEmpty()) return
        try {
            val res = probe.login(user, pass, domainId)
            var token: String? = res.token
            var role: String? = res.role
            // password accepted but a second factor is still owed: ask for it here; an account that has yet to enrol is
            // pointed at the web settings instead
            val pending = probe.pendingMfa
            // Reached only when the password was accepted without a token and the server reported
            // a pending second factor.
            if (token.isNullOrEmpty() && pending != null) {
                if (pending.enrol) {
                    notify("This server requires a second sign-in factor and your account has none yet. " +
                        "Set it up in your browser at $url/settings (Settings → Second sign-in factor), then sign in here again.", MessageIcon.Warning)
                    return
                }
                // Up to three codes. A wrong code on tries 0 or 1 shows a warning and asks again;
                // the third failure is rethrown to the outer catch as "Sign-in failed".
                for (tries in 0 until 3) {
                    if (!token.isNullOrEmpty()) break
                    val who = pending.username ?: ""
                    val code = promptText("ZenvaTix Sign In", "Code from your authenticator app for $who (or a recovery code)", "")?.trim()
                    if (code.isNullOrEmpty()) return
                    try {
                        val v = probe.mfaVerify(pending.mfaToken, code)
                        token = v.token; role = v.role
                    } catch (e: Exception) {
                        // re-prompt after a wrong code; the third failure ends the sign-in
                        if (tries >= 2) throw e
                        notify("ZenvaTix: ${messageOf(e)}", MessageIcon.Warning)
                    }
                }
            }
            // Covers a login that returned neither a token nor a pending second factor.
            if (token.isNullOrEmpty()) throw Exception("no access_token in response")
            TokenStore.set(token)
            client = BackendClient(url, token)
            // lastDomain is stored as "" for a local account, which matches no directory id next
            // time; role defaults to "user".
            setPref("lastUser", user); setPref("lastDomain", domainId ?: ""); setPref("role", role ?: "user")
            sendState()
            notify("ZenvaTix: signed in as $user @ $url", MessageIcon.Info)
        } catch (e: Exception) {
            notify("Sign-in failed: ${messageOf(e)}", MessageIcon.Critical)
        }
    }

    /** Load the conversation store for the signed-in account the first time something asks. */
    private fun ensureLoaded() {
        if (loaded) return
        syncConversationStore(TokenStore.get())
    }

    /**
     * Move to the conversation store belonging to [token] (null for signed out). The same key is a no-op; on a switch the
     * current conversation is saved, the departing account's runs are cancelled and the panel is repainted from the new store.
     */
    private fun syncConversationStore(token: String?) {
        syncClientBase()
        // keep the workspace root once known; with no workspace the store is the global one
        if (storeRoot == null) {
            val ws = safeWorkspace()
            if (storeRoot == null) storeRoot = ws?.root ?: "global"
        }
        synchronized(chatSwitchLock) {
            // record once which account the unkeyed conversation history belongs to
            if (getPref("legacyConversationsOwner") == null) {
                setPref("legacyConversationsOwner", getAccountAtOpen() ?: "")
            }

            // A token counts if it is unexpired, or expired but held by signOutHold; otherwise the
            // key is built for the signed-out store.
            val account = if (!token.isNullOrEmpty() && (!isExpired(token) || signOutHold.hold(token))) accountOf(token) else null
            val base = client.baseUrl
            val key = conversationStoreKey(account, base, storeRoot)
            // The first call always goes on, because loaded is false then; later calls switch only
            // when the key differs.
            if (loaded && key == storeKey) return

            // switching accounts: save the conversation on screen, then stop and forget the departing account's runs
            val move = loaded
            if (move) {
                persist()
                // The new value differs from any value captured while the departing store was
                // open.
                accountEpoch.incrementAndGet()
                transcriptCap = null
                // Copies the runs under the lock and cancels them outside it, then removes only
                // those copied, so a run added meanwhile stays.
                val departing = synchronized(runs) { ArrayList(runs.values) }
                departing.forEach { it.cts.cancel() }
                synchronized(runs) { runs.values.removeAll(departing.toSet()) }
                letGoOf(null)
            }
            synchronized(stateLock) {
                loaded = true; storeKey = key; storeBase = base
                // Starts from an empty conversation with a fresh id, which stays if the new store
                // holds nothing.
                convId = newId(); history = CopyOnWriteArrayList()
            }
            // bring across history this account wrote before stores were keyed
            adoptLegacyStore(account)
            val load = loadConversations()
            storeLine = load.trouble
            val last = load.list.firstOrNull()
            if (last != null) {
                val turns = last.turns ?: emptyList()
                // The first stored conversation becomes the one on screen; its id falls back to
                // the fresh one when null.
                CopyOnWriteArrayList(turns).let { h -> synchronized(stateLock) { convId = last.id ?: convId; history = h } }
            }
            // The panel is told only on a move between stores; the first load posts nothing here.
            if (move) {
                post(jobj("type" to "clear", "accountChanged" to true))
                val shown = history
                if (shown.isNotEmpty()) post(jobj("type" to "restore", "turns" to shown))
                sayStoreLine()
                syncRunState()
                // reattach the arriving account's runs off the calling thread
                Bg.run { pickUpRuns() }
            }
        }
    }

    /**
     * Move the unkeyed workspace conversation file into this account's keyed store, once, when the account is the one
     * recorded as its owner and no keyed file exists yet.
     */
    private fun adoptLegacyStore(account: String?) {
        try {
            // A null storeKey means no store has been opened yet.
            if (account.isNullOrEmpty() || storeKey == null) return
            if (account != getPref("legacyConversationsOwner")) return
            val root = storeRoot ?: return
            val dir = storeDir
            val legacy = Paths.get(dir, "conversations", "${hashKey(root)}.json")
            val mine = Paths.get(convPath ?: return)
            // Moves only when the legacy file exists and the keyed one does not, so it never
            // overwrites; any exception is ignored.
            if (Files.exists(legacy) && !Files.exists(mine)) Files.move(legacy, mine)
        } catch (_: Exception) { /* best effort */ }
    }


    /*
     * ChatController holds the shown conversation, as an id and its turn list, plus the run state of
     * every conversation, and it drives the History picker that opens, renames or deletes saved
     * conversations. The id and turns are swapped together under stateLock. Each switch, rename or
     * delete is serialized under chatSwitchLock and goes ahead only if the account epoch taken when
     * the picker opened still holds. When the user leaves a conversation, its run is parked in
     * leftRuns and restored by syncRunState. Answers go either into the shown history or straight into
     * the store.
     */

    /** Open, rename or delete a past conversation chosen from a picker. */
    private fun openHistory() {
        // The shown conversation is persisted before the store is read, so the list offered below
        // reflects its latest turns.
        persist()
        // Every later write compares against this snapshot. A sign-out or sign-in while the
        // dialogs are open bumps the epoch, and the action is then refused rather than applied
        // under the other account.
        val epoch = accountEpoch.get()
        val read = loadConversations()
        val convs = read.list
        val writable = read.writable
        val trouble = read.trouble
        tellStore(trouble)
        firstAwait()
        // An unreadable store blocks every action, because each one would write the store back.
        if (!writable) {
            notify("ZenvaTix: $trouble", MessageIcon.Warning)
            return
        }
        if (convs.isEmpty()) {
            if (trouble != null) notify("ZenvaTix: $trouble", MessageIcon.Warning)
            else notify("ZenvaTix: no saved conversations yet", MessageIcon.Info)
            return
        }
        // This formatter gives a short date and a medium time, in the machine's zone.
        val whenSaved = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.MEDIUM)
            .withZone(ZoneId.systemDefault())
        // As an example, an untitled entry with three turns is labelled "Chat · <saved time> · 3
        // turns". Null turns count as 0.
        val items = convs.map { c ->
            val name = if (c.title.isNullOrEmpty()) "Chat" else c.title
            "$name  \u00b7  ${whenSaved.format(Instant.ofEpochMilli(c.updatedAt))}  \u00b7  ${c.turns?.size ?: 0} turns"
        }
        val picked = promptChoice("History", "Open a past conversation:", items, items.firstOrNull()) ?: return
        // The choice is mapped back to its entry by label. Two identical labels resolve to the
        // first entry.
        val idx = items.indexOf(picked)
        if (idx < 0 || idx >= convs.size) return

        val actOpen = "Open"
        val actRename = "Rename\u2026"
        val actDelete = "Delete"
        val accountChanged = "the account changed while History was open (a sign-out, or another sign-in), so it was left as it was."
        // A chat with a working run can be opened or renamed, but not deleted.
        val working = runWorking(convs[idx].id)
        val actions = ArrayList<String>()
        actions.add(actOpen)
        actions.add(actRename)
        if (!working) actions.add(actDelete)
        val shownTitle = if (convs[idx].title.isNullOrEmpty()) "Chat" else convs[idx].title
        val action = promptChoice(
            "History",
            "\u201c$shownTitle\u201d \u2014 what would you like to do?" +
                (if (working) "\n\nA run is still working in this chat \u2014 stop it or wait for it to finish, then delete." else ""),
            actions, actOpen,
        ) ?: return

        if (action == actRename) {
            // Cancel, an empty name or an all-space name ends the rename with nothing written.
            var newTitle = promptText("Rename conversation", "Conversation name", convs[idx].title ?: "Chat")?.trim()
            if (newTitle.isNullOrBlank()) return
            // As an example, a 75-character name keeps only its first 60 characters.
            if (newTitle.length > 60) newTitle = newTitle.substring(0, 60)
            val title = newTitle
            val renameId = convs[idx].id
            var changed = false
            var renamed: String? = null
            synchronized(chatSwitchLock) {
                if (epoch != accountEpoch.get()) {
                    changed = true
                } else {
                    // The store is re-read under its lock and the entry is found by id in that
                    // fresh list. Changes made since the picker opened are therefore kept, and
                    // the stale convs list is never written.
                    renamed = underStoreLock { renameStored(title, renameId) }
                }
            }
            // The account-change refusal is checked first. Only then is a store failure reported,
            // through renamed carrying its message.
            if (changed) {
                notify("ZenvaTix: the conversation was not renamed \u2014 $accountChanged", MessageIcon.Warning)
                return
            }
            if (renamed != null) {
                notify("ZenvaTix: the conversation was not renamed \u2014 $renamed", MessageIcon.Warning)
                return
            }
            notify("ZenvaTix: renamed to \u201c$title\u201d", MessageIcon.Info)
            return
        }

        if (action == actDelete) {
            val doomed = convs[idx]
            // This block yields the warning to show, or null on success. The notification is
            // raised only after the lock is released.
            val refused: String? = synchronized(chatSwitchLock) {
                if (epoch != accountEpoch.get()) {
                    "ZenvaTix: the conversation was not deleted \u2014 $accountChanged"
                } else if (runWorking(doomed.id)) {
                    "ZenvaTix: A run is still working in this chat \u2014 stop it or wait for it to finish, then delete."
                } else {
                    // Re-read the store under its lock so the delete applies to its latest state.
                    val deleted = underStoreLock {
                        val read = loadConversations()
                        tellStore(read.trouble)
                        if (!read.writable) {
                            return@underStoreLock read.trouble
                                ?: "Your conversations could not be saved just now \u2014 the folder they are kept in could not be written, or another editor window held the file. This chat is still here; it is saved once saving works again."
                        }
                        // If no entry matched, the conversation is already gone, and the result is
                        // null as if it had been deleted.
                        if (!read.list.removeAll { it.id == doomed.id }) return@underStoreLock null
                        if (saveConversations(read.list)) null
                        else "Your conversations could not be saved just now \u2014 the folder they are kept in could not be written, or another editor window held the file. This chat is still here; it is saved once saving works again."
                    }
                    if (deleted != null) {
                        "ZenvaTix: the conversation was not deleted \u2014 $deleted"
                    } else {
                        // The appliance call runs on Bg, with the id copied into a local. This
                        // keeps the network request from holding chatSwitchLock.
                        if (epoch == accountEpoch.get()) {
                            val gone = doomed.id
                            Bg.run { forgetOnAppliance(gone) }
                        }
                        // Deleting the shown conversation starts a fresh chat with saveCurrent
                        // false, so the deleted one is not persisted again. The nested
                        // synchronized on chatSwitchLock re-enters, because JVM monitors are
                        // reentrant.
                        if (doomed.id == convId) newChat(false)
                        null
                    }
                }
            }
            if (refused != null) {
                notify(refused, MessageIcon.Warning)
                return
            }
            notify("ZenvaTix: conversation deleted", MessageIcon.Info)
            return
        }

        var opened = false
        synchronized(chatSwitchLock) {
            if (epoch == accountEpoch.get()) {
                val chosen = convs[idx]
                // Park the run of the conversation being left, so switching back restores it.
                val leaving = convId
                // The outgoing conversation's run, if any, is parked under its id so that
                // switching back can restore it.
                val left = runFor(leaving)
                if (left != null) synchronized(leftRuns) { leftRuns[leaving] = left }
                // Copying into a new CopyOnWriteArrayList keeps the stored entry's list from being
                // shared with the live history. Null turns become empty.
                val turns: MutableList<ConversationTurn> = CopyOnWriteArrayList(chosen.turns ?: emptyList())
                synchronized(stateLock) {
                    // A stored entry with a null id gets a fresh one.
                    convId = chosen.id ?: newId()
                    history = turns
                }
                // The panel is given the turns first, and the run state for the new id follows.
                post(jobj("type" to "restore", "turns" to turns))
                syncRunState()
                opened = true
            }
        }
        if (!opened) {
            notify("ZenvaTix: the conversation was not opened \u2014 $accountChanged", MessageIcon.Warning)
        }
    }

    /** Ask the appliance to delete a conversation; a refusal is only logged. */
    private fun forgetOnAppliance(conv: String?) {
        // A false result from the backend is only logged. Nothing is retried, and the local
        // deletion stands.
        if (!client.deleteConversation(conv)) Log.write("history: the appliance did not confirm deleting a conversation")
    }

    /** "New chat": optionally persist the current conversation, park its run and start a fresh id. */
    private fun newChat(saveCurrent: Boolean = true) {
        synchronized(chatSwitchLock) {
            if (saveCurrent) persist()
            // Park this chat's state like any other switch, or switching back
            // finds its run gone and its question orphaned.
            val old = convId
            runFor(old)?.let { synchronized(leftRuns) { leftRuns[old] = it } }
            synchronized(stateLock) { convId = newId(); history = CopyOnWriteArrayList() }
            post(jobj("type" to "clear"))
            syncRunState()
        }
    }

    /**
     * Bring the panel in line with the shown conversation's run: whether it is
     * running, any wait on the person, queued follow-ups, and follow-ups left
     * over from a parked run that is no longer the live one.
     */
    private fun syncRunState() {
        // convId is read once, so every message posted below concerns the same conversation even
        // if a switch happens meanwhile.
        val conv = convId
        val r = runFor(conv)
        val pending = r?.pending
        val question = r?.question
        val offer = r?.offer
        // The Stop pill is live ONLY while a turn runs: a parked question,
        // resume offer or pending approval is a wait on the person, not a turn.
        val waitsOnPerson = r != null && (pending != null || question != null || offer != null)
        // For example, a live run holding a question posts running false, and a live run with no
        // pending, question or offer posts true.
        post(jobj("type" to "running", "value" to (r != null && !waitsOnPerson)))
        // Only report an interruption by restart when there is no live run to contradict it.
        val wasInterrupted = synchronized(interrupted) { r == null && interrupted.contains(conv) }
        if (wasInterrupted) post(jobj("type" to "interruptedByRestart"))
        if (r != null && pending != null) post(jobj("type" to "pending", "approval" to pending))
        if (r != null && question != null) post(jobj("type" to "question", "question" to question))
        if (r != null && offer != null) post(jobj("type" to "resumeOffer", "runId" to offer))
        // A server restart in flight: the card gets the reassuring line instead
        // of showing nothing while the task is alive.
        if (r != null && isWaiting(conv))
            post(jobj("type" to "serverWait", "on" to true, "text" to "The server is restarting \u2014 this task will continue."))
        // Follow-ups queued while this conversation ran: the card shows their
        // rows again when you switch back.
        if (r != null) {
            val rows = JsonArray()
            // Deep copies are taken under the run's waiting lock, so posting happens on copies
            // that later changes cannot touch.
            synchronized(r.waiting) { r.waiting.forEach { rows.add(it.deepCopy()) } }
            if (rows.size() > 0) post(jobj(
                "type" to "followRows", "rows" to rows,
                "held" to r.stopRequested))
        }
        // A parked run that is no longer the live one: its unread follow-ups
        // are handed back to the person instead of being lost.
        val gone = synchronized(leftRuns) { leftRuns.remove(conv) }?.takeIf { it !== r }
        val handBack = ArrayList<String>()
        if (gone != null) synchronized(gone.waiting) {
            // A follow-up counts as unread unless "read" is exactly true, so a missing flag is
            // handed back.
            handBack.addAll(gone.waiting.filter { bool(it, "read") != true }.mapNotNull { str(it, "text") })
            gone.waiting.clear()
        }
        // Best effort: a torn store must not block syncing the panel.
        try {
            underStoreLock {
                // Follow-ups the stored conversation already carries as turns are not handed back.
                val stored = loadConversations().list.firstOrNull { it.id == conv }
                // Each stored turn removes one matching text. For example, two identical unread
                // follow-ups against one stored turn with that text leave one to hand back.
                stored?.turns?.forEach { turn -> handBack.remove(turn.text) }
            }
        } catch (_: Exception) {}
        if (handBack.isNotEmpty()) post(jobj("type" to "handBack", "texts" to handBack))
    }

    /**
     * Append an answer to the shown conversation's history and persist it.
     * With [onlyIf], nothing is recorded unless that conversation is still shown.
     */
    private fun recordAnswer(
        answer: String?, extra: JsonObject? = null,
        meta: JsonObject? = null, onlyIf: String? = null,
    ): Boolean {
        // A null answer is stored as an empty string.
        val text = answer ?: ""
        val conv: String
        val turns: List<ConversationTurn>
        val path: String?
        synchronized(stateLock) {
            val shown = convId
            // On a mismatch, history is untouched and false tells recordAnswerFor to write to the
            // store instead.
            if (onlyIf != null && onlyIf != shown) return false
            var h = history
            h.add(withReceipt(ConversationTurn("assistant", storedAnswer(text)), extra, meta, shown))
            // Keep only the latest 16 turns.
            if (h.size > 16) {
                // For example, 17 turns drop 1 and keep the latest 16, in a new list that replaces
                // history. Up to 16, the turn is appended in place.
                h = CopyOnWriteArrayList(h.drop(h.size - 16))
                history = h
            }
            conv = shown
            turns = h
            path = convPath
        }
        // Persisting happens outside stateLock, using the id, turns and path captured together
        // inside it.
        persist(conv, turns, path)
        return true
    }

    /**
     * Record a run's answer into its conversation, even when the user switched
     * away while it ran: into the shown history when it is still shown, else
     * straight into the store.
     */
    private fun recordAnswerFor(
        conv: String?, answer: String?,
        extra: JsonObject? = null, meta: JsonObject? = null,
    ) {
        // The check on convId here is taken without the lock. recordAnswer repeats it under
        // stateLock via onlyIf, and if a switch happened in between, the answer goes to the store
        // path below.
        if (conv != null && conv == convId &&
            recordAnswer(answer, extra, meta, onlyIf = conv)) return
        try {
            // storeAnswer keeps the stored turns to their last 16, as every other path does.
            if (conv != null) underStoreLock { storeAnswer(answer, extra, meta, conv) }
        } catch (_: Exception) { /* best effort */ }
    }

    /*
     * Keeps one chat's turns and saves them into a per-key JSON store file that other editor windows
     * may also write, and makes sure only one access-token renewal runs at a time. persist takes a
     * snapshot of the chat and runs under underStoreLock, which takes this JVM's gate and then an OS
     * file lock. Inside the lock it rereads the store through loadConversations, rebuilds this chat's
     * record and writes the list back through saveConversations, which writes a temp file and then
     * replaces the store. Store trouble reaches the chat through tellStore once per distinct message,
     * and a save failure is told once until a save succeeds. ensureFreshToken lets one caller renew
     * the token while the others wait on the same future.
     */

  // The explicit snapshot is used only when both conv and turns are given. A null path then means
  // no store. Otherwise the current state and convPath are used. Every failure is swallowed here.
  private fun persist(conv: String? = null, turns: List<ConversationTurn>? = null, path: String? = null) {
    // Taken as ONE locked snapshot so a chat is saved whole.
    val target: String?
    val id: String
    val shown: List<ConversationTurn>
    if (conv != null && turns != null) { id = conv; shown = turns; target = path }
    else synchronized(stateLock) { id = convId; shown = history; target = convPath }
    try {
      // No store path: clear the last store notice, so the next trouble is said again.
      if (target == null) {
        // An empty chat leaves the store notice as it is. Only a chat with turns clears it.
        if (shown.isNotEmpty()) tellStore(null)
        return
      }
      // Under the cross-process lock: two JetBrains windows on one store file must not lose a save.
      underStoreLock(target) {
        // An empty chat is never written, and the store is not even read.
        if (shown.isNotEmpty()) {
          // The store is reread inside the lock, so records another window saved since the last
          // read are kept.
          val read = loadConversations(target)
          val all = read.list
          tellStore(read.trouble)
          // When the store is not writable, nothing is written. Its trouble was told just above.
          if (read.writable) {
            val cur = all.firstOrNull { it.id == id }
            val convs = all.filter { it.id != id }.toMutableList()
            // A title the user named is kept. An untitled chat is named after its first user
            // line, without the plan-mode tag, with whitespace collapsed and cut to 60 chars.
            val named = cur != null && cur.named && !cur.title.isNullOrBlank()
            val prevTitle = cur?.title
            // A previous title that is not blank is kept even when it is not marked named. A title
            // is derived only when there is none. Example: "[mode: plan]\n\nFix   the\tbuild"
            // becomes "Fix the build".
            val title: String = if (named && prevTitle != null) prevTitle
            else if (prevTitle.isNullOrBlank()) {
              var raw = shown.firstOrNull { it.role == "user" }?.text ?: "Chat"
              if (raw.startsWith("[mode: plan]")) {
                val b = raw.indexOf("\n\n")
                // If only blank text follows the tag, the tag line stays in the raw title.
                if (b >= 0 && raw.substring(b).isNotBlank()) raw = raw.substring(b)
              }
              val short = WHITESPACE_RUN.replace(raw, " ").trim()
              // The cut counts UTF-16 chars, so a surrogate pair at position 60 can be split.
              if (short.length > 60) short.substring(0, 60) else short
            } else prevTitle
            // The record is rebuilt on every save, so the stored turns stay current.
            convs.add(0, StoredConversation().apply { this.id = id; this.title = title; this.turns = ArrayList(boundTurns(shown)); this.updatedAt = nowMs(); this.named = named })
            saveConversations(convs.take(50), target)
          }
        }
      }
    } catch (e: Exception) {
    }
  }

  // Posts a store notice once per distinct trouble; null clears the last one, so the next
  // trouble is said again.
  private fun tellStore(trouble: String?) {
    // Compared and recorded under one lock: two chats saving at once must not both deliver.
    val say: String?
    synchronized(storeLineLock) {
      // A null trouble only resets the marker, so the next trouble, even the same text, is posted
      // again.
      if (trouble == null) { storeLineSaid = null; return }
      if (trouble == storeLineSaid) return
      storeLineSaid = trouble
      say = trouble
    }
    // Posted outside the lock, after the marker is already recorded.
    post(jobj("type" to "notice", "text" to say, "busy" to false))
  }

  private fun sayStoreLine() {
    // Consumes the pending line, so it is delivered once.
    val say = synchronized(storeLineLock) { val s = storeLine; storeLine = null; s }
    // With nothing pending this passes null, which resets the said marker.
    tellStore(say)
  }


  private fun loadConversations(path: String? = null): LoadedStore {
    val convs = mutableListOf<StoredConversation>()
    val p = path ?: convPath ?: return LoadedStore(convs, true, null)
    /*
     * A missing file loads as empty and writable, so the first save creates it.
     */
    if (!Files.isRegularFile(Paths.get(p))) return LoadedStore(convs, true, null)
    val file = Paths.get(p)
    val src: ByteArray
    try { src = Files.readAllBytes(file) } catch (e: Exception) {
      // Unable to READ, not unfit to parse — the store can be another window's save in
      // flight. Keep the file as it is.
      return LoadedStore(convs, false, "Your saved conversations could not be read just now — another editor window may be saving them. They are left as they are; this chat is saved once they can be read.")
    }
    val text = textOf(src)
    if (text.isBlank()) return LoadedStore(convs, true, null)
    val arr = asArr(Json.parse(text))
    // Count what did not load. A record being wrong must never erase the ones that did.
    var lost = if (arr == null) -1 else 0
    arr?.forEach { e ->
      try { val o = asObj(e); (if (o == null || !storedShape(o)) null else StoredConversation.fromJson(o))?.let { convs.add(it) } ?: lost++ } catch (e: Exception) { lost++ }
    }
    if (lost == 0) return LoadedStore(convs, true, null)
    // A copy of the unreadable file is kept under salvaged/ beside it.
    val name = file.fileName.toString()
    val stem = if (name.contains('.')) name.substring(0, name.lastIndexOf('.')) else name
    val keptPath = (file.parent ?: Paths.get("."))
      .resolve("salvaged").resolve("$stem-${hashKey(Base64.getEncoder().encodeToString(src))}.json")
    val kept = keptPath.toString()
    // Content-addressed, so a later read finds the earlier copy and does not write it again.
    var tmp: Path? = null
    /*
     * Written to a temp file and then moved, so the copy appears whole or not at all. If a racing
     * thread creates it first, the move fails and is swallowed, and the check below still finds
     * the copy.
     */
    try { if (!Files.exists(keptPath)) { Files.createDirectories(keptPath.parent); tmp = Paths.get("$kept.${UUID.randomUUID().toString().replace("-", "")}.tmp"); Files.write(tmp, src); Files.move(tmp, keptPath); tmp = null } } catch (e: Exception) {
    } finally { tmp?.let { try { Files.deleteIfExists(it) } catch (e: Exception) {} } }
    // Saving over the store is allowed only once the copy is in place.
    val subject = if (lost < 0) "Your saved conversations" else if (lost == 1) "One saved conversation" else "$lost saved conversations"
    if (!Files.exists(keptPath)) return LoadedStore(convs, false, "$subject could not be read, and a copy of the file could not be kept, so it is left as it is; this chat is saved once it can be.")
    val trouble = if (lost < 0) "Your saved conversations could not be read. The file is kept as it was, at $kept; chats from here on are saved as usual." else "$subject could not be read and ${if (lost == 1) "is" else "are"} left out. The file is kept as it was, at $kept."
    /*
     * Writable even with records left out. The next save drops them from the store, while the
     * salvaged copy still holds them.
     */
    return LoadedStore(convs, true, trouble)
  }

  // Returns true when there is no store path. On any failure it returns false after a log line
  // and, at most, one notice.
  private fun saveConversations(convs: List<StoredConversation>, path: String? = null): Boolean {
    var tmp: Path? = null
    try {
      val p = path ?: convPath ?: return true
      val file = Paths.get(p)
      file.parent?.let { Files.createDirectories(it) }
      // Per-call temp name, so two windows saving at once do not share one.
      tmp = Paths.get("$p.${UUID.randomUUID().toString().replace("-", "")}.tmp")
      // The whole list is serialized into the temp file, so the store itself is only ever
      // replaced, never partly written.
      Files.write(tmp, Json.stringify(JsonArray().also { a -> convs.forEach { a.add(it.toJson()) } })
        .toByteArray(StandardCharsets.UTF_8))
      // Atomic replace where the file system supports it, a plain replace otherwise.
      if (Files.exists(file)) {
        try { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
        catch (e: AtomicMoveNotSupportedException) { Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING) }
      } else Files.move(tmp, file)
      tmp = null
      saveFailSaid.set(false)
      return true
    } catch (e: Exception) {
      // Logged on EVERY failure, by exception class only.
      Log.write("store: the conversations could not be saved: ${e.javaClass.simpleName}")
      // But the chat is told only ONCE, until a save succeeds again.
      if (saveFailSaid.compareAndSet(false, true)) post(jobj("type" to "notice", "text" to "Your conversations could not be saved just now — the folder they are kept in could not be written, or another editor window held the file. This chat is still here; it is saved once saving works again.", "busy" to false))
      return false
    } finally {
      // Still set only when the move did not happen, so a leftover temp file is removed.
      tmp?.let { try { Files.deleteIfExists(it) } catch (e: Exception) {} }
    }
  }

  // Worked out on every read from storeKey: storeDir/conversations/<key>.json.
  private val convPath: String?
    get() {
      val key = storeKey ?: return null
      return Paths.get(storeDir, "conversations", "$key.json").toString()
    }

  // Runs body under this JVM's gate for the store and an OS file lock beside the store file,
  // so windows sharing one store do not interleave. Re-entrant on the same thread. Fail-OPEN:
  // when a lock cannot be had within 5 s, or taking it fails, body still runs, unlocked.
  private fun <T> underStoreLock(path: String? = null, body: () -> T): T {
    var gate: ReentrantLock? = null
    var channel: FileChannel? = null
    var held: FileLock? = null
    var already = false
    try {
      val p = path ?: convPath
      if (p != null) {
        // Absolute and normalized, so two spellings of one store path share one gate key.
        val lock = Paths.get("$p.lock").toAbsolutePath().normalize()
        lock.parent?.let { Files.createDirectories(it) }
        // The deadline is set before the gate wait, so time spent waiting for the gate shortens
        // the file-lock poll. The whole wait stays near 5 s.
        val deadline = System.nanoTime() + 5_000_000_000L
        // Take the process-wide gate for THIS store first (see STORE_GATES).
        val local = STORE_GATES.computeIfAbsent(lock.toString()) { ReentrantLock() }
        if (local.isHeldByCurrentThread) {
          // This thread already holds both locks further up; just run body.
          already = true
        } else if (local.tryLock(5, TimeUnit.SECONDS)) {
          gate = local
          val ch = FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)
          channel = ch
          // Bounded poll, deliberately not the blocking lock().
          while (held == null) {
            // tryLock returns null while another process holds the lock. An overlap inside this
            // JVM is treated the same way.
            held = try { ch.tryLock() } catch (e: OverlappingFileLockException) { null }
            if (held == null) {
              if (System.nanoTime() < deadline) { Thread.sleep(20); continue }
              // Past the deadline, held stays null and body runs holding only the gate.
              break
            }
          }
        }
      }
    } catch (e: InterruptedException) {
      // The interrupt flag is restored and body still runs, unlocked.
      Thread.currentThread().interrupt()
    } catch (e: Exception) {
    }
    // Nothing was taken on this path, so nothing is released.
    if (already) return body()
    try {
      return body()
    } finally {
      // Released in reverse order of taking: the file lock, then the channel, then the gate.
      try { held?.release() } catch (e: Exception) {}
      try { channel?.close() } catch (e: Exception) {}
      try { gate?.unlock() } catch (e: Exception) {}
    }
  }

  private fun ensureFreshToken() {
    // One renewal is ever in flight; a caller behind it AWAITS it rather than starting its own.
    val fut: CompletableFuture<Unit>
    val runIt: Boolean
    synchronized(renewalGate) {
      val cur = renewal
      // A finished renewal, failed or not, is replaced, so a later call starts a new one.
      if (cur != null && !cur.isDone) { fut = cur; runIt = false }
      else { val f = CompletableFuture<Unit>(); renewal = f; fut = f; runIt = true }
    }
    if (runIt) {
      // The renewing caller gets its own exception. Waiters get the same exception, unwrapped from
      // ExecutionException.
      try { renewIfNearExpiry(); fut.complete(Unit) } catch (e: Throwable) { fut.completeExceptionally(e); throw e }
    } else {
      firstAwait()
      try { fut.get() } catch (e: ExecutionException) { throw e.cause ?: e }
    }
  }

  private fun renewIfNearExpiry() {
    val tok = TokenStore.get()
    if (tok.isNullOrEmpty()) return
    val exp = tokenExpMs(tok)
    val now = nowMs()
    // Renew when within 2h of expiry.
    if (exp > 0 && exp > now && exp - now < 2 * 3600_000L) {
      try {
        val c = client
        c.setToken(tok)
        firstAwait()
        // A failed refresh is swallowed, so ensureFreshToken still completes normally.
        val fresh = c.refresh(tok)
        // The rotate commits ONLY if the stored token is still the exact one read here.
        if (fresh.isNotEmpty() && TokenStore.get() == tok) { TokenStore.set(fresh); client.setToken(fresh) }
      } catch (_: Exception) { /* keep using the existing token */ }
    }
  }


    /*
     * Runs one chat panel's side of the conversation with the backend and the editor, and turns panel
     * requests into modal consent prompts, file, image and document pickers, and JSON messages posted
     * back to the webview. It holds per-panel state read from several threads: the current backend
     * client, a box sessions key cached per base URL, the conversation id, the live approval mode and
     * a session-only sudo password. Two locks cover the compound updates: one for the key and the base
     * URL it belongs to, and one for swapping the client. Every UI or network step first calls
     * firstAwait. Document uploads and deletes check the signed-in account before and after each
     * request.
     */

    /**
     * The appliance's box sessions key, fetched once per base URL and cached.
     * Signing mode only with a non-empty key and key id; a key id pinned in
     * settings must match, otherwise (or on any failure) the result is null.
     */
    private fun ensureBoxKey(): BoxKey? {
        // The base URL checked against the cache and the one fetched from stay the same, even if
        // syncClientBase swaps the client during the round-trip.
        val c = client  // stable for this call
        val capBase = c.baseUrl
        // A cached key counts only for the base URL it was fetched for. Otherwise the old key is
        // cleared and this base is recorded before the fetch starts.
        synchronized(boxKeyLock) {
            val cached = boxKey
            if (cached != null && boxKeyFor == capBase) return cached
            // Example: a key was fetched for base A and the settings now point at B. boxKeyFor
            // differs from B, so the key is dropped, B is recorded, and callers see null until the
            // fetch for B stores a new key.
            boxKey = null
            boxKeyFor = capBase
        }

        // Fetch OUTSIDE the lock — the blocking boxPubkey round-trip shouldn't
        // sit in the critical section.
        try {
            firstAwait()
            val pk = c.boxPubkey()
            // All three must hold. A response that claims signing but lacks the PEM or the key id
            // falls through to the non-signing result below.
            if (pk.signing && !pk.publicPem.isNullOrEmpty() && !pk.keyId.isNullOrEmpty()) {
                val opts = getOptions()
                val pinned = opts.pinnedKeyId.trim()
                // Nothing is cached here, so boxKey stays null and each call fetches and checks
                // the pin again while the mismatch lasts.
                if (pinned.isNotEmpty() && pinned != pk.keyId) return null   // pin mismatch: fail closed
                val key = BoxKey().apply {
                    signing = true
                    keyId = pk.keyId
                    publicPem = pk.publicPem
                }
                synchronized(boxKeyLock) { boxKey = key }
                return key
            }
            // Caching a non-signing key lets callers tell "appliance has no signing" apart from
            // null, which means failure or pin mismatch.
            val none = BoxKey().apply { signing = false }
            synchronized(boxKeyLock) { boxKey = none }
            return none
        } catch (e: Exception) {
            // Appliance unreachable or unclassifiable: fail closed.
            return null
        }
    }

    // -- file writes: per-write confirmation --

    /**
     * Per-write consent. apply_patch shows the patch text; full-file writes open
     * a native IDE diff viewer; both then ask Accept / Reject.
     *
     * When [offerAlways] is true, the prompt also offers "Always Allow", which
     * approves this write AND switches the approval mode to Auto.
     */
    private fun confirmWrite(call: JsonObject, why: String? = null, offerAlways: Boolean = true): Boolean {
        // A call without a name is treated as a full-file write.
        val kind = call.str("name") ?: "write_file"
        val a = call.obj("arguments") ?: JsonObject()
        val rel = a.str("path") ?: ""
        if (rel.isEmpty()) return confirmTool(kind, a, why, offerAlways)   // no path: confirm as a plain tool call
        val ws = safeWorkspace()
        // isNew depends on whether the resolved path is an existing regular file, so a directory
        // at that path also counts as new. file is the relative form shown in the dialog title.
        val abs = resolvePath(ws?.root, rel)
        val file = relativeTo(ws?.root, abs)
        val isNew = !File(abs).isFile

        if (kind == "apply_patch") {
            // The reviewer sees the patch text itself, capped for the dialog.
            var patch = a.str("patch") ?: ""
            // Example: a 4,000-character patch shows its first 1,500 characters plus a newline and
            // an ellipsis. The arguments in call are left unchanged.
            if (patch.length > 1500) patch = patch.substring(0, 1500) + "\n…"
            return askWithAlways(
                "Apply patch to $file?",
                ("${why ?: "Ask mode confirms every file write."} Review the patch below, then Accept to apply it or " +
                        "Reject to skip." +
                        (if (offerAlways) "\n\nAlways Allow switches to Auto. Auto can edit files and run commands inside your " +
                                "current project without asking. Changes outside the project, high-risk actions, and actions " +
                                "that require confirmation under your organization's policy will still ask for approval." else "") +
                        "\n\n$patch"),
                MessageIcon.Query, "Accept", "Reject", offerAlways)
        }

        // write_file: open the proposed content in a native IDE diff viewer
        try { openDiff(abs, a.str("content") ?: "", isNew) } catch (e: Exception) { }

        // If opening the diff fails, the error is swallowed and the question is still asked. The
        // title uses "Create" for a new file.
        return askWithAlways(
            "${if (isNew) "Create" else "Apply changes to"} $file?",
            "${why ?: "Ask mode confirms every file write."} The proposed change is open as a diff in the editor — " +
                    "Accept to write it, or Reject to skip." +
                    (if (offerAlways) "\n\nAlways Allow switches to Auto. Auto can edit files and run commands inside your " +
                            "current project without asking. Changes outside the project, high-risk actions, and actions " +
                            "that require confirmation under your organization's policy will still ask for approval." else ""),
            MessageIcon.Query, "Accept", "Reject", offerAlways)
    }

    /**
     * Asks [question] with [yes] / [no] buttons, plus "Always Allow" when
     * [offerAlways] is true. "Always Allow" switches the approval mode to Auto,
     * remembers it and tells the webview, then counts as approval.
     */
    private fun askWithAlways(
        question: String, detail: String, icon: MessageIcon, yes: String, no: String,
        offerAlways: Boolean): Boolean {
        firstAwait()
        // With offerAlways the indexes are 0 yes, 1 Always Allow, 2 no. Without it they are 0 yes,
        // 1 no, so index 1 means Always Allow only when offerAlways is true.
        val actions = if (offerAlways) listOf(yes, "Always Allow", no) else listOf(yes, no)
        // The last button is the cancel choice.
        val choice = ui.chooseButton(
            question, detail, icon, actions,
            defaultButton = actions.size - 1)
        // The live mode is changed first, then persisted, then announced to the webview. Only then
        // is this call approved.
        if (offerAlways && choice == 1) {
            liveMode = "auto"
            rememberApprovalMode("auto")
            post(jobj("type" to "mode", "approvalMode" to "auto"))
            return true
        }
        // Any other choice, including the cancel index, is a refusal.
        return choice == 0
    }

    private fun confirmTool(name: String?, a: JsonObject?, why: String? = null, offerAlways: Boolean = true): Boolean {
        // For run_shell and run_tests with no command, the preview reads "(auto-detect test
        // command)". Other tools show their path argument, or nothing.
        var detail = when (name) {
            "run_shell", "run_tests" -> a.str("command") ?: "(auto-detect test command)"
            "git_commit" -> a.str("message") ?: ""
            else -> a.str("path") ?: ""
        }
        // Unless add_all is explicitly false, git_commit stages everything, so the
        // preview lists all current changes.
        if (name == "git_commit") {
            val addAll = a?.get("add_all")
            // Only a real JSON boolean false counts. A string "false", the number 0 or a missing
            // key all lead to the stage-everything preview.
            val explicitlyFalse = addAll != null && addAll.isJsonPrimitive &&
                    addAll.asJsonPrimitive.isBoolean && !addAll.asBoolean
            if (!explicitlyFalse) {
                // With no workspace or an empty root, git status runs in the process's current
                // working directory.
                val root = safeWorkspace()?.root.takeUnless { it.isNullOrEmpty() }
                    ?: Paths.get("").toAbsolutePath().toString()
                firstAwait()
                val changes = gitPorcelain(root)
                // Example: message fix with no porcelain output gives the quoted "fix", a blank
                // line, the staging warning, then "(nothing to commit?)".
                detail = "\"$detail\"\n\nStages + commits ALL current changes:\n" +
                        (if (changes.isNullOrEmpty()) "(nothing to commit?)" else changes)
            }
        }
        // The caller's reason goes first so it reads ahead of the command text. An empty detail
        // with no reason is shown as "(no detail)".
        if (why != null) detail = "$why\n\n$detail"
        // The Warning icon and the Run and Cancel labels set command prompts apart from the
        // Query-icon file-write prompts.
        return askWithAlways("Run ${name ?: ""} on your machine?",
            (if (detail.isEmpty()) "(no detail)" else detail) +
                    (if (offerAlways) "\n\nAlways Allow switches to Auto. Auto can edit files and run commands inside your " +
                            "current project without asking. Changes outside the project, high-risk actions, and actions " +
                            "that require confirmation under your organization's policy will still ask for approval." else ""),
            MessageIcon.Warning, "Run", "Cancel", offerAlways)
    }

    // -- modal dialogs + diff view (delegate to the UI bridge) --

    /** Generic modal Yes/No. */
    private fun confirmModal(question: String, detail: String, icon: MessageIcon): Boolean {
        // Each UI delegate below calls firstAwait before it touches the bridge.
        firstAwait()
        return ui.confirmModal(question, detail, icon)
    }

    private fun notify(text: String, icon: MessageIcon) { firstAwait(); ui.notify(text, icon) }

    private fun openDiff(absPath: String, proposedContent: String, isNew: Boolean) {
        firstAwait(); ui.openDiff(absPath, proposedContent, isNew)
    }

    // -- file pickers --

    private fun pickDoc() {
        /** Tells the panel the picked documents were not attached. */
        fun notAttachedNotice() {
            // The same notice is used for both not-attached paths and for a retry dropped after an
            // account change.
            val message = "Not attached: the account signed in here changed while the browser was open. The upload went to a different account, so this is the wrong document for this conversation."
            firstAwait()
            post(jobj("type" to "error", "message" to message))
        }

        /** Logs why a batch was not attached — after an upload ([uploaded]) or before any went out — then shows the notice. */
        fun notAttached(uploaded: Boolean) {
            // The flag changes only the log text. Both branches end with the same notice to the
            // panel.
            if (uploaded) Log.write("pickDoc: an upload is still in flight at sign-out \u2014 awaited, but the account changed before the document was accepted; the appliance keeps it and surfaces it at next sign-in.")
            else Log.write("pickDoc: files were not attached \u2014 the account signed in here changed while the browser was open (upload went to a different account).")
            notAttachedNotice()
        }

        // A document belongs to one account: capture the account at click time and
        // attach only while that account stays signed in.
        val clicked = docOwner(TokenStore.get(), client.baseUrl)
        firstAwait()
        // An empty result means the picker was closed or nothing was chosen, so nothing is posted.
        val files = ui.pickDoc()
        if (files.isEmpty()) return
        val token = TokenStore.get()
        // The token is checked only after the picker closes, because signing out can happen while
        // it is open.
        if (token.isNullOrEmpty()) {
            post(jobj("type" to "error", "message" to "Not signed in — run \"ZenvaTix: Sign In\"."))
            return
        }
        // The client is aligned with the settings before owner is computed, so owner reflects the
        // base URL the uploads will use.
        syncClientBase()
        val uploadClient = client
        uploadClient.setToken(token)
        val owner = docOwner(token, uploadClient.baseUrl)
        // Runs once before the loop, not once per file.
        ensureFreshToken()
        // Up to 4 docs per message.
        for (f in files.take(4)) try {
            val bytes = Files.readAllBytes(Paths.get(f))
            // The limit is 15,728,640 bytes. A larger file produces a warning and the loop moves
            // on to the next file.
            if (bytes.size > 15 * 1024 * 1024) { notify("File too large (15 MB max).", MessageIcon.Warning); continue }
            // Re-read the account right before the upload runs, and check it again
            // after the response lands.
            val sendNow = TokenStore.get()
            val c = client
            // Any mismatch between the click-time account, the account before the loop and the
            // current one stops the whole batch. Files already attached stay attached.
            if (owner != clicked || docOwner(sendNow, c.baseUrl) != owner) {
                notAttached(false); return
            }
            // The upload is sent with the token that was just checked, not the one read before the
            // loop.
            c.setToken(sendNow)
            val r = c.uploadFile(bytes, File(f).name, convId)
            // If the account changed while the request was out, the appliance's response is not
            // posted to the panel.
            if (docOwner(TokenStore.get(), client.baseUrl) != owner) {
                notAttached(true); return
            }
            // The owning account travels with the document so deleteDoc can refuse to delete it
            // under a different account.
            post(jobj("type" to "docAttached", "doc" to jobj(
                "name" to r.str("name"), "session_id" to r.str("session_id"),
                "chars" to (r.int("chars") ?: 0), "text" to r.str("text"),
                // The account that attached it.
                "account" to owner)))
        } catch (x: AccountChangedException) {
            // This exception ends the whole batch with the notice. Any other exception warns about
            // that one file and moves on to the next.
            Log.write("pickDoc: a document's upload was not sent again — the account signed in changed while it waited (its first try's connection dropped; whether that reached the appliance is not known).")
            notAttachedNotice(); return
        } catch (x: Exception) { notify("Could not attach ${File(f).name}: ${messageOf(x)}", MessageIcon.Warning) }
    }

    /**
     * Delete a single document's text from the appliance session. The delete is
     * sent only while [account], the account the document was attached under, is
     * still the signed-in one; any failure is reported back to the webview.
     */
    private fun deleteDoc(sid: String, name: String, account: String) {
        // An empty id or name returns silently, with no failure message.
        if (sid.isEmpty() || name.isEmpty()) return
        var failed: String? = null
        try {
            syncClientBase()
            val token = TokenStore.get()
            val deleteClient = client
            // An empty recorded account is also refused, so documents posted without an owner are
            // never deleted from here.
            if (account.isEmpty() || token.isNullOrEmpty() ||
                    docOwner(token, deleteClient.baseUrl) != account) {
                Log.write("deleteDoc: a document was not removed — the account signed in changed before the delete went out.")
                post(jobj("type" to "docDeleteFailed", "sid" to sid, "name" to name,
                    "text" to "Not removed: the account signed in here changed before the delete went out. The file is still in My Files."))
                return
            }
            firstAwait()
            // The token is set on the client only after the account check passes.
            deleteClient.setToken(token)
            // A 404 means the document is already gone from the appliance.
            val r = deleteClient.deleteArtifact(sid, name)
            // Example: status 500 with an empty detail is reported as "That file could not be
            // removed from the appliance (HTTP 500)."
            if (!r.ok && r.status != 404)
                failed = r.detail.ifEmpty {
                    "That file could not be removed from the appliance (HTTP ${r.status})."
                }
        } catch (x: Exception) {
            Log.write("deleteDoc failed: ${messageOf(x)}")
            failed = "That file could not be removed from the appliance: ${messageOf(x)}"
        }
        // Success posts nothing. The webview hears back only on failure.
        if (failed == null) return
        post(jobj("type" to "docDeleteFailed", "sid" to sid, "name" to name, "text" to failed))
    }

    private fun addFile() {
        val ws = safeWorkspace()
        // The picker starts in the workspace root only if that is an existing directory.
        // relativeTo still receives the raw root.
        val root = ws?.root.takeUnless { it.isNullOrEmpty() }?.let { if (File(it).isDirectory) it else null }
        firstAwait()
        val path = ui.addFile(root) ?: return
        val rel = relativeTo(ws?.root, path)
        try {
            // The text is read through readTextCapped with a 60_000 limit and inserted as a fenced
            // block whose info string is the relative path.
            val text = readTextCapped(path, 60_000)
            post(jobj("type" to "insert", "text" to "```$rel\n$text\n```\n"))
        } catch (x: Exception) { notify("Could not read file: ${messageOf(x)}", MessageIcon.Critical) }
    }

    private fun pickImage() {
        // Up to 6 images, 8 MB each, posted as base64 data URLs.
        firstAwait()
        val paths = ui.pickImage()
        if (paths.isEmpty()) return
        // Only the first six picked paths are read.
        for (path in paths.take(6)) try {
            val bytes = Files.readAllBytes(Paths.get(path))
            // The limit is 8,388,608 bytes. A larger image produces a warning, and the loop moves
            // on.
            if (bytes.size > 8 * 1024 * 1024) { notify("Image too large (max 8MB).", MessageIcon.Warning); continue }
            val ext = File(path).extension.lowercase()
            // The MIME subtype comes from the file extension, not the contents. Unknown extensions
            // are labelled png.
            val mime = when (ext) { "png" -> "png"; "jpg", "jpeg" -> "jpeg"; "gif" -> "gif"; "webp" -> "webp"; "bmp" -> "bmp"; else -> "png" }
            val dataUrl = "data:image/$mime;base64," + Base64.getEncoder().encodeToString(bytes)
            post(jobj("type" to "attachImage", "dataUrl" to dataUrl))
        } catch (_: Exception) { /* skip unreadable files */ }
    }

    /** Inserts a picked file into the input as an @ref mention (path only, never contents). */
    private fun pickRef() {
        val ws = safeWorkspace()
        val root = ws?.root.takeUnless { it.isNullOrEmpty() }?.let { if (File(it).isDirectory) it else null }
        firstAwait()
        val picked = ui.pickRef(root) ?: return
        // Insert "@relative/path ".
        val tok = "@" + relativeTo(ws?.root, picked) + " "
        post(jobj("type" to "insertRef", "ref" to tok))
    }

    // If the provider throws, as the default one does, the exception propagates and nothing is
    // cached.
    private fun getOptions(): ZenvaTixOptionsPage = cachedOptions ?: options().also { cachedOptions = it }

    /** Rebuilds [client] for the settings' base URL when it has changed. */
    private fun syncClientBase() {
        val base = getOptions().normalizedBaseUrl
        // The current base ignores trailing slashes and letter case. The settings value is
        // compared exactly as normalizedBaseUrl returns it.
        if (client.baseUrl.trimEnd('/').equals(base, ignoreCase = true)) return
        // Read the token outside the gate; only the check-then-swap has to be atomic.
        val token = TokenStore.get()
        synchronized(clientGate) {
            // Re-check under the gate: another thread may have just rebuilt it
            // against this very base.
            if (!client.baseUrl.trimEnd('/').equals(base, ignoreCase = true)) {
                // The new client carries the token read above. ensureBoxKey keys its cache by base
                // URL, so it fetches again for the new base.
                client = BackendClient(base, token)
            }
        }
    }

    // Any exception from the workspace provider is treated as "no workspace".
    private fun safeWorkspace(): WorkspaceInfo? = try { workspace() } catch (e: Exception) { null }

    // -- sudo support: cache the admin password --

    private fun sudoPassword(): String? {
        val cached = sudoPw
        // A cached non-empty password is reused without prompting.
        if (!cached.isNullOrEmpty()) return cached
        val pw = promptText("Administrator password",
            "ZenvaTix needs your password to run a command with root on this machine. " +
            "Used only on this machine to run sudo — never stored or sent to the server.", "", true)
        // A cancelled or empty prompt gives null. The typed password is cached later only if
        // sudoVerdict reports it was accepted.
        return if (pw.isNullOrEmpty()) null else pw
    }

    /**
     * Cache (on success) or drop (on wrong password) the admin password per the
     * sudo controller's verdict.
     */
    private fun sudoVerdict(password: String?, accepted: Boolean?) {
        // The verdict has three values. Only a definite answer changes the cache.
        when {
            accepted == true -> sudoPw = password
            accepted == false -> sudoPw = null
            // null = non-sudo or undecidable: leave the cache untouched
        }
    }

    // The password flag is passed straight through to the UI bridge, and a null result is returned
    // unchanged.
    private fun promptText(title: String, label: String, initial: String = "", password: Boolean = false): String? {
        firstAwait()
        return ui.promptText(title, label, initial, password)
    }

    // This blocks until the UI bridge returns the chosen item.
    private fun promptChoice(title: String, label: String, items: List<String>, selected: String?): String? {
        firstAwait()
        return ui.promptChoice(title, label, items, selected)
    }

    /*
     * Keeps the transcript and conversation id of the chat on screen, files turns and hand-backs into
     * a conversation store, and interprets streamed run events. The live stream goes through
     * onLoopEvent and a replay after reattach goes through followEvent; both write what they learn
     * into Ref holders that the caller owns and forward frames to the view with postTo. Late work is
     * checked against accountEpoch and against the run that now owns the conversation, so results from
     * a superseded run are dropped. The live history is edited under stateLock, and only while its
     * conversation is still the one shown.
     */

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
        val emsg = messageOf(e)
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
            it.handBack = ArrayList(it.handBack.orEmpty() + back.mapNotNull { b -> b.str("text") })
            kept.element = saveConversations(all)
        }
    }

    /** True when the hand-back has not been marked read. */
    private fun isUnread(followup: JsonObject): Boolean = followup.bool("read") != true

    /**
     * Compares the "id" field only.
     */
    private fun hasId(wid: String, entry: JsonObject): Boolean = entry.str("id") == wid

    private fun firstGroup(match: MatchResult): String = match.groupValues[1]

    /** A non-empty reference that is not a URL. */
    private fun isLocalReference(reference: String): Boolean = reference.isNotEmpty() && !URL_REFERENCE.containsMatchIn(reference)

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
        c.updatedAt = nowMs()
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


    /*
     * Drives one chat against a backend: it follows streamed preview rounds into a conversation view,
     * relays approval decisions or question answers, and keeps stored conversations in a store that
     * another editor window may also write. Store edits always load the store first and write only
     * when the read reports it writable, so a failed read never overwrites the file. The companion
     * holds pure helpers. They turn recent history into a prompt block and bound stored turns by size.
     * They also stamp answer turns with server receipts, so a chain the server fully kept can be sent
     * without resending history.
     */

    /** Follows a previewed round, posting each streamed token to [conv] until the round has [ended]. */
    private fun followPreview(
        rid: String,
        over: () -> Boolean,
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
            { ct -> roundPreview(ct) },
            { id, on, ct -> attachPreview(id, on, ct) },
            { payload -> postPreviewToken(gate, ended, posted, conv, payload) },
            over,
            cts,
        )
    }

    private fun attachPreview(id: String?, on: (LoopEvent) -> Unit, ct: Cancel) {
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
        approvals: LinkedHashMap<String, Boolean>,
        always: List<String>,
        conv: String,
    ): JsonObject {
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
    private fun renameStored(title: String, renameId: String?): String? {
        // Loads afresh instead of using a cached copy, because another window may have changed or
        // deleted the conversation.
        val read = loadConversations()
        tellStore(read.trouble)
        // An unwritable store returns its reported trouble, or a generic message when the read
        // named none.
        if (!read.writable) {
            return read.trouble
                ?: "Your conversations could not be saved just now \u2014 the folder they are kept in could not be written, or another editor window held the file. This chat is still here; it is saved once saving works again."
        }
        val c = read.list.firstOrNull { it.id == renameId }
            ?: return "it is no longer saved here \u2014 another editor window may have deleted it."
        c.title = title
        c.named = true
        // Null means the new title reached the store; a failed save returns the same generic
        // message.
        return if (saveConversations(read.list)) null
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
                    handBack.addAll(kept.map { jobj("text" to it) })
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

    /*
     * Posting to the panel, the run registry with its claims, the send job (runLoop), models and
     * features, the session and its hold, the governance reports, and the controller's end.
     */

    /** Claims on conversations' runs this window holds, keyed by conversation id; guarded by its own monitor. */
    private val claims = HashMap<String, Claimed>()

    /** The replay journal of tool calls, kept in the data folder. */
    private val journal: CallJournal by lazy { CallJournal(Paths.get(storeDir, CallJournal.FILE_NAME).toString()) }

    /** The account signed in when the panel first opened, read once; null when nobody was. */
    private val openAccount: String? by lazy { accountOf(TokenStore.get()) }

    /** Checks the stored session every minute: an expired one is signed out, or held while runs work. */
    private val sessionTicker = Ticker(60_000, 60_000) { sessionTick() }

    /** Sends the governance reports every [reportEveryMs] while someone is signed in. */
    private val governanceTicker = Ticker(minOf(15_000L, reportEveryMs), reportEveryMs) { governanceTick() }

    /** Posts one message to the panel. */
    fun post(msg: JsonObject?) {
        panel.post(msg)
    }

    /**
     * Posts to the panel only while [conv] is the conversation shown; a conversation switched away
     * from gets its state back through syncRunState when it is shown again.
     */
    private fun postTo(conv: String?, msg: JsonObject) {
        if (conv != null && conv == convId) post(msg)
    }

    /** The run this window follows in [conv], if any. */
    private fun runFor(conv: String?): RunState? = if (conv == null) null else synchronized(runs) { runs[conv] }

    /**
     * Whether a run works in [conv]: one this window follows, or one another editor window holds
     * the claim on.
     */
    private fun runWorking(conv: String?): Boolean {
        if (conv.isNullOrEmpty()) return false
        if (runFor(conv) != null) return true
        if (!claim(conv)) return true
        letGoOf(conv)
        return false
    }

    /**
     * Ends [conv]'s run here: it leaves runs and its claim is let go. Its unread follow-ups are
     * handed back: into the composer while [conv] is shown, else into the stored conversation.
     */
    private fun endRun(conv: String) {
        val run = synchronized(runs) { runs.remove(conv) } ?: return
        letGoOf(conv)
        val back: MutableList<JsonObject> = synchronized(run.waiting) {
            run.waiting.filter { isUnread(it) }.toMutableList().also { run.waiting.clear() }
        }
        if (conv == convId) {
            try { underStoreLock { takeHandBack(back, conv) } } catch (_: Exception) {}
            if (back.isNotEmpty()) post(jobj("type" to "handBack", "texts" to back.mapNotNull { it.str("text") }))
            return
        }
        if (back.isEmpty()) return
        val kept = Ref.BooleanRef()
        try { underStoreLock { endRunBody(back, kept, conv) } } catch (_: Exception) {}
        if (!kept.element) Log.write("end run: ${back.size} unread follow-up(s) could not be kept with their conversation")
    }

    /**
     * Takes the claim on [conv]'s run, so one editor window follows it: an OS file lock beside the
     * store. True when this window holds it, already or now; false when another window does.
     */
    private fun claim(conv: String): Boolean {
        synchronized(claims) {
            if (claims.containsKey(conv)) return true
            val path = Paths.get(storeDir, "conversations", "${hashKey(conv)}.run.lock").toAbsolutePath().toString()
            val gate = STORE_GATES.computeIfAbsent(path, ::newLock)
            if (!gate.tryLock()) return false
            var channel: FileChannel? = null
            try {
                Files.createDirectories(Paths.get(path).parent)
                val ch = FileChannel.open(Paths.get(path), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)
                channel = ch
                // Another process holds it (null), or another window of this IDE does (overlap).
                val lock = try { ch.tryLock() } catch (e: OverlappingFileLockException) { null } ?: return false
                claims[conv] = Claimed(ch, lock, path)
                channel = null
                return true
            } catch (e: Exception) {
                // A claim that cannot be taken at all does not stop the run.
                Log.write("claim: the run lock could not be taken — ${messageOf(e)}")
                return true
            } finally {
                try { channel?.close() } catch (_: Exception) {}
                gate.unlock()
            }
        }
    }

    /** Lets go of the claim on [conv]'s run; null lets go of every claim this window holds. */
    private fun letGoOf(conv: String?) {
        val gone = synchronized(claims) {
            if (conv == null) ArrayList(claims.values).also { claims.clear() } else listOfNotNull(claims.remove(conv))
        }
        for (c in gone) {
            try { c.lock.release() } catch (_: Exception) {}
            try { c.channel.close() } catch (_: Exception) {}
        }
    }

    /**
     * The send job: runs one turn of the shown conversation under the signed-in account, from the
     * stream through the tools, cards and answer it leads to.
     */
    private fun runLoop(
        text: String, approvalMode: String?, supervisor: Boolean?, verbose: Boolean?,
        images: List<String>?, docs: List<String>?, shown: String?,
    ) {
        val conv = convId
        val epoch = accountEpoch.get()
        client.setToken(TokenStore.get())
        ensureFreshToken()
        if (epoch != accountEpoch.get()) return
        val token = TokenStore.get()
        val account = accountOf(token)
        if (token.isNullOrEmpty() || isExpired(token)) {
            post(jobj("type" to "error", "message" to "Not signed in — run \"ZenvaTix: Sign In\"."))
            return
        }
        runFor(conv)?.let { earlier ->
            // A run waiting on the person gives way to the new turn; a working one does not.
            if (earlier.pending == null && earlier.question == null && earlier.offer == null) {
                post(jobj("type" to "error", "message" to "A task is still working in this chat — stop it or wait for it to finish."))
                return
            }
            // The card it waited on is left behind: the appliance stops that run too.
            earlier.runId?.let { id -> try { client.stopRun(id) } catch (_: Exception) {} }
            endRun(conv)
        }
        if (!claim(conv)) {
            post(jobj("type" to "error", "message" to "This chat's task is followed in another editor window — continue it there."))
            return
        }
        // The page's mode is the turn's effective approval mode.
        if (approvalMode == "ask" || approvalMode == "auto") liveMode = approvalMode
        val mode = liveMode
        val run = RunState().apply {
            this.mode = mode
            this.supervisor = supervisor == true
            this.token = token
            this.account = account
            streaming = true
        }
        synchronized(runs) { runs[conv] = run }
        signOutHold.runStarted()
        postTo(conv, jobj("type" to "running", "value" to true))
        var kept = false
        try {
            // The user turn is filed before the send, under a new client turn id.
            val question = ConversationTurn("user", shown ?: text).apply { clientTurnId = newTurnId() }
            val historyStore = Ref.ObjectRef<String?>().apply { element = storeKey }
            val runConv = Ref.ObjectRef<String>().apply { element = conv }
            val earlier: List<ConversationTurn>
            synchronized(stateLock) {
                earlier = ArrayList(history)
                history.add(question)
                if (history.size > 16) history = CopyOnWriteArrayList(history.drop(history.size - 16))
            }
            persist()
            firstAwait()

            val c = client
            c.setToken(token)
            val opts = getOptions()
            val root = safeWorkspace()?.root?.takeIf { it.isNotEmpty() }
            val thisServers = storeBase?.trimEnd('/').equals(c.baseUrl, ignoreCase = true)
            val bare = sendsWithoutHistory(transcriptCap, c.baseUrl, account, thisServers, lastTurnConfirmed(earlier))
            val message = StringBuilder()
            if (!bare) message.append(historyBlock(earlier))
            message.append(text)
            docs.orEmpty().forEach { message.append("\n\n").append(it) }
            val req = LoopRequest().apply {
                this.message = message.toString()
                maxIterations = opts.maxIterations
                this.approvalMode = mode
                supervisorMode = supervisor == true
                this.verbose = verbose ?: true
                model = selectedModel
                this.images = images?.takeIf { it.isNotEmpty() }
                context = LoopContext().apply {
                    capEnforcement = opts.enforceCapabilityTokens
                    conversationId = conv
                    cwd = root
                    projectKey = root?.let { projectKey(it) }
                    projectRules = readProjectRules(root)
                    clientCaps = ClientCapabilities.all
                }
                clientTurnId = question.clientTurnId
                parentTurnId = parentTurnId(earlier)
                conversationStart = earlier.isEmpty()
            }

            val opened = Ref.BooleanRef()
            val parked = Ref.ObjectRef<ParkedException?>()
            val streamedThinks = Ref.IntRef()
            val sawError = Ref.BooleanRef()
            val errorId = Ref.ObjectRef<String?>()
            val sawFinal = Ref.BooleanRef()
            val pausedCursor = Ref.IntRef()
            val clientTools = Ref.ObjectRef<JsonObject?>()
            val pending = Ref.ObjectRef<JsonElement?>()
            val asked = Ref.ObjectRef<JsonElement?>()
            val finalAnswer = Ref.ObjectRef<String?>()
            val finalFrame = Ref.ObjectRef<JsonObject?>()
            var broken: Exception? = null
            try {
                c.streamLoop(req, { ev ->
                    onLoopEvent(run, opened, parked, streamedThinks, sawError, errorId, sawFinal, pausedCursor,
                        clientTools, pending, asked, finalAnswer, finalFrame, runConv, ev)
                }, run.cts) { on -> loopWaiting(runConv, on) }
            } catch (e: Exception) {
                broken = e
            } finally {
                run.streaming = false
            }

            if (rideOutStopped(run, run.cts, conv, epoch)) {
                kept = settle(conv, run, epoch, RideNext.of("stopped"), 0)
                return
            }
            val failed = broken
            if (failed is UnauthorizedAccessException) {
                handleSessionExpired()
                postTo(conv, jobj("type" to "error", "message" to "Your sign-in is no longer accepted — sign in again."))
                if (!opened.element) unfileUnsent(historyStore, runConv, question)
                return
            }
            // A send the server never took takes its turn back out.
            if (!opened.element && !sawFinal.element && parked.element == null) {
                unfileUnsent(historyStore, runConv, question)
                if (failed != null) {
                    postTo(conv, jobj("type" to "error", "message" to if (failed is StillDownException)
                        "The ZenvaTix server at ${c.baseUrl} is not answering, so the message was not sent. Try again once it is back."
                    else messageOf(failed)))
                } else {
                    postTo(conv, jobj("type" to "endedUnexpectedly", "errorId" to errorId.element))
                    postTo(conv, jobj("type" to "done"))
                }
                return
            }
            val parkedAt = parked.element
            // A parked or broken stream rides out; its outcome settles the run.
            if (parkedAt != null || (!sawFinal.element && !sawError.element)) {
                val t = Trouble().apply {
                    this.parked = parkedAt
                    restart = parkedAt?.let { it.reason != "model_unavailable" } ?: (failed == null || Recovery.isTransport(failed))
                    cause = failed?.let { messageOf(it) }
                }
                val next = rideOut(conv, run, epoch, t)
                kept = settle(conv, run, epoch, next, streamedThinks.element)
                return
            }
            val tools = clientTools.element
            val card = pending.element
            val q = asked.element
            when {
                tools != null -> kept = runClientTools(tools, run.mode, pausedCursor.element, epoch, false, conv, run.meta, run)
                card != null -> {
                    run.pending = card
                    postTo(conv, jobj("type" to "pending", "approval" to card))
                    kept = true
                }
                q != null -> {
                    run.question = q
                    postTo(conv, jobj("type" to "question", "question" to q))
                    kept = true
                }
                sawFinal.element -> {
                    // The final frame was posted (and acknowledged) as it came; the answer is kept.
                    val ans = finalAnswer.element
                    if (!ans.isNullOrEmpty()) recordAnswerFor(conv, ans, finalFrame.element, run.meta)
                    postTo(conv, jobj("type" to "done"))
                }
                else -> {
                    postTo(conv, jobj("type" to "endedUnexpectedly", "errorId" to errorId.element))
                    postTo(conv, jobj("type" to "done"))
                }
            }
        } catch (e: Exception) {
            postTo(conv, jobj("type" to "error", "message" to messageOf(e)))
        } finally {
            if (runFor(conv) === run) {
                postTo(conv, jobj("type" to "running", "value" to false))
                if (!kept && run.pending == null && run.question == null && run.offer == null) endRun(conv)
            }
            runStoppedWorking()
        }
    }

    /** The pinned model from the "model" preference, when none is selected yet. */
    private fun restoreModel() {
        selectedModel = modelFromPref(getPref("model"))
    }

    /**
     * Sends the server's model list: the catalog's models, the server's active one and the pinned
     * one. A pinned model the server no longer offers is dropped.
     */
    private fun sendModels() {
        try {
            firstAwait()
            val cat = client.getModelCatalog()
            val served = cat.models.objects().mapNotNull { it.str("name") }
            staleModel(selectedModel, served, true)?.let {
                Log.write("models: ${shortModel(it)} is no longer offered — the server's own choice is used")
                selectedModel = null
                setPref("model", "")
            }
            post(jobj("type" to "models", "models" to cat.models, "active" to cat.active, "selected" to selectedModel))
        } catch (e: Exception) {
            Log.write("models: the list could not be read — ${messageOf(e)}")
        }
    }

    /** Pins the model picked in the panel ("__default__" drops the pin), remembers it, and tells the server. */
    private fun switchModel(name: String?) {
        val pick = modelFromPick(name)
        selectedModel = pick
        setPref("model", pick ?: "")
        Bg.run {
            try {
                client.setActiveModel(pick ?: "__default__")
            } catch (e: Exception) {
                post(jobj("type" to "error", "message" to "The model could not be switched: ${messageOf(e)}"))
            }
            sendModels()
        }
    }

    /** Sends the caller's features, and keeps whether the server keeps the transcript. */
    private fun sendFeatures() {
        try {
            val c = client
            val f = c.myFeatures()
            transcriptCap = TranscriptCapability(c.baseUrl, accountOf(TokenStore.get()), TranscriptCapability.from(f))
            post(jobj("type" to "features", "features" to f))
        } catch (e: Exception) {
            // The last features read stay in force.
            Log.write("features: not read — ${messageOf(e)}")
        }
    }

    /**
     * The session expired or its sign-in was refused: signed out now, or, while runs work, held
     * until the last of them stops.
     */
    private fun handleSessionExpired() {
        val tok = TokenStore.get()
        if (signOutHold.hold(tok)) {
            Log.write("session: the sign-in expired while a task works — the sign-out waits for it")
            return
        }
        signOut(tok)
    }

    /** Signs out [tok] if it is still the stored token, and tells the panel. */
    private fun signOut(tok: String?) {
        if (tok != null && TokenStore.get() == tok) TokenStore.clear()
        Log.write("session: signed out — the sign-in expired")
        sendState()
    }

    /** Stops [conv]'s task because its sign-in is no longer accepted. */
    private fun stopForRefusal(conv: String) {
        Log.write("session: a task stopped — its sign-in is no longer accepted")
        postTo(conv, jobj("type" to "error", "message" to "Stopped: your sign-in is no longer accepted, so this run could not continue. Sign in again to continue."))
    }

    /**
     * The tool results' wait for the appliance, shown on [conv]; once the wait is over an expired
     * sign-in is cleared.
     */
    private fun autoClearSignIn(conv: String, waiting: Boolean) {
        toolWaiting(conv, waiting)
        if (!waiting) sessionTick()
    }

    /** A run stopped working; the last one to stop lets a held sign-out go ahead. */
    private fun runStoppedWorking() {
        val s = signOutHold.runStopped()
        if (s.last) signOut(s.token)
    }

    private fun getAccountAtOpen(): String? = openAccount

    /** The stored turns of [conv]; empty when it is not stored. */
    private fun loadConvTurns(conv: String): List<ConversationTurn> =
        loadConversations().list.firstOrNull { it.id == conv }?.turns ?: emptyList()

    /** The store file [conv] is kept in: every conversation of this account, server and project shares it. */
    private fun convPath(conv: String): String? = convPath

    /** Sends the governance reports while someone is signed in: AI-provider connections and new USB volumes. */
    private fun governanceTick() {
        val tok = TokenStore.get()
        if (tok.isNullOrEmpty() || isExpired(tok)) return
        // A client of its own, so the reports never change the token a run's call is using.
        BackendClient(client.baseUrl, tok).use { c ->
            try {
                EndpointSensor.scan()?.let { c.reportEndpoint(it) }
            } catch (e: Exception) {
                Log.write("governance: the endpoint report was not sent — ${messageOf(e)}")
            }
            try {
                for (d in UsbSensor.newlyAttached()) c.reportUsb(UsbSensor.report(d, EndpointSensor.hostName(), EndpointSensor.localIp()))
            } catch (e: Exception) {
                Log.write("governance: a USB report was not sent — ${messageOf(e)}")
            }
        }
    }

    /** The panel closed: the timers stop, the chat is saved, and this window's runs and claims are let go. */
    fun dispose() {
        sessionTicker.stop()
        governanceTicker.stop()
        persist()
        val gone = synchronized(runs) { ArrayList(runs.values).also { runs.clear() } }
        gone.forEach { it.cts.cancel() }
        letGoOf(null)
    }

    companion object {
        /**
         * An optional minus and digits only, so "-2" matches and "2.0" does not.
         */
        private val WHOLE_NUMBER = Regex("-?\\d+")
        // How long the model may hold a round before the wait is shown, and how
        // often it is asked again after that, in milliseconds.
        /**
         * Volatile so that a change made on one thread is seen by readers on other threads.
         */
        @Volatile
        internal var modelWaitFirstMs = 3000
        // With the defaults, a watched round is first polled about 3 s in, then every 10 s (13 s,
        // 23 s, and so on). Previews also use this interval. Both fields are volatile, so each
        // loop reads the current value before its next sleep.
        @Volatile
        internal var modelWaitEveryMs = 10000

        /** How often the governance reports are sent, in milliseconds; read when a controller is made. */
        @Volatile
        internal var reportEveryMs = 60_000L

        // A dictation language is a two- or three-letter lowercase code.
        private val LANGUAGE_RULE = Regex("^[a-z]{2,3}$")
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
    /*
     * Helpers for a chat controller that sort failed runs into restart or park decisions, track extra
     * run ids, spot paused states, and turn artifact links into safe file names. They also read an
     * account id from a token payload, build per-account storage keys, and check that stored
     * conversation JSON has the expected shape before it is used. The helpers share no mutable state
     * except two volatile wait timings. Everything else is a lazily built client and precompiled
     * regexes, so callers can use them in any order.
     */
        /**
         * Built on first use only, and fixed to HTTP/1.1.
         */
        private val docHttp: HttpClient by lazy {
            HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
        }
        /**
         * Matches a trailing extension of one to eight letters or digits, so "notes.md" matches
         * but "a.longextension" does not.
         */
        private val hasExt = Regex("\\.[A-Za-z0-9]{1,8}$")
        private val unsafeChars = Regex("[\\x00-\\x1f<>:\"/\\\\|?*]")

        /**
         * Keys of a stored turn that must hold a primitive or null when present; storedShape
         * rejects a turn where any of them is an object or array.
         */
        private val TURN_KEYS = listOf("prompt", "out_id", "out_at", "out_cost", "parts", "errored", "err_id", "answered")

        /**
         * Treats an empty stored preference the same as no preference.
         */
        internal fun modelFromPref(stored: String?): String? = if (stored.isNullOrEmpty()) null else stored

        // The selected model when the server no longer offers it; null while it is still served.
        internal fun staleModel(selected: String?, served: Iterable<String>?, loaded: Boolean = false): String? {
            if (selected.isNullOrEmpty()) return null
            // Without a served list, the selection only counts as stale once loading has finished.
            if (served == null) return if (loaded) selected else null
            var any = false
            for (n in served) {
                any = true
                if (n == selected) return null
            }
            // An empty list before loading means "not known yet". For example, selected "a" with
            // served [] and loaded false gives null, while served ["b"] gives "a".
            return if (!any && !loaded) null else selected
        }

        private fun isExpired(token: String?): Boolean {
            // An expiry of zero or less means none is known, so such a token never counts as
            // expired.
            val exp = tokenExpMs(token)
            return exp > 0L && exp <= nowMs()
        }

        /**
         * Returns null for any failure other than a parked run, a still-down error or an HTTP 404,
         * leaving those to the caller. A parked run restarts unless its reason is
         * "model_unavailable".
         */
        private fun troubleOf(e: Throwable, cause: String?): Trouble? {
            if (e is ParkedException) {
                return Trouble().apply {
                    restart = e.reason != "model_unavailable"
                    parked = e
                    this.cause = cause
                }
            }
            if (e is StillDownException) {
                return Trouble().apply {
                    restart = true
                    since = e.since
                    this.cause = cause
                }
            }
            if (e is HttpStatusException && e.status == 404) {
                return Trouble().apply {
                    restart = false
                    this.cause = cause
                }
            }
            return null
        }

        private fun learnIds(run: RunState?, d: JsonObject?) {
            if (run == null || d == null) return
            // Both keys are checked, so one payload can add two ids.
            for (k in arrayOf("run_id", "loop_run_id")) {
                val v = str(d.get(k))
                if (v != null) learnId(run, v)
            }
        }

        // Remembers another id the run is known by, keeping only the latest eight.
        private fun learnId(run: RunState?, v: String?) {
            // Skips the primary id and duplicates; once a ninth id arrives, the oldest one is
            // dropped.
            if (run == null || v.isNullOrEmpty() || v == run.runId || run.altIds.contains(v)) return
            run.altIds.add(v)
            if (run.altIds.size > 8) run.altIds.removeAt(0)
        }

        internal fun pausedFor(r: JsonObject?): String? {
            val state = str(r?.get("state"))
            val awaiting = str(r?.get("awaiting"))
            if (state == "awaiting_client_tools") return "tools"
            // A paused run whose awaiting value is anything else gives null.
            if (state == "paused" && (awaiting == "approval" || awaiting == "answer")) return awaiting
            return null
        }

        internal fun artifactFileName(href: String?, label: String?): String {
            // Query and fragment are cut before taking the last path segment, so
            // "/f/a%20b.pdf?t=1" with label "Report" gives "a b.pdf". Order of choice: a label
            // with an extension, then a link name with an extension, then any link name, then the
            // label, then "document".
            val pathOnly = (href ?: "").split('?')[0].split('#')[0]
            val segs = pathOnly.split('/')
            var lastSeg = if (segs.isNotEmpty()) segs[segs.size - 1] else ""
            try {
                lastSeg = unescapeDataString(lastSeg)
            } catch (e: Exception) {
                // Keep the segment as it is.
            }
            val fromLabel = cleanName(label)
            val fromUrl = cleanName(lastSeg)
            if (hasExt.containsMatchIn(fromLabel)) return fromLabel
            if (hasExt.containsMatchIn(fromUrl)) return fromUrl
            if (fromUrl.isNotEmpty()) return fromUrl
            return if (fromLabel.isEmpty()) "document" else fromLabel
        }

        // Decodes runs of %XX as UTF-8; a run that is not valid UTF-8 stays as written.
        private fun unescapeDataString(s: String): String {
            // Fast path for strings with nothing to decode.
            if (s.indexOf('%') < 0) return s
            val sb = StringBuilder(s.length)
            var i = 0
            while (i < s.length) {
                if (s[i] != '%') {
                    sb.append(s[i])
                    i++
                    continue
                }
                val bytes = ByteArrayOutputStream()
                var j = i
                // The check j + 2 < length makes sure both hex digits exist, so a trailing "%4"
                // stays literal. Consecutive escapes are gathered so that a multi-byte sequence
                // such as %C3%A9 decodes as one character.
                while (j + 2 < s.length && s[j] == '%') {
                    val hi = Character.digit(s[j + 1], 16)
                    val lo = Character.digit(s[j + 2], 16)
                    if (hi < 0 || lo < 0) break
                    bytes.write(hi shl 4 or lo)
                    j += 3
                }
                // A '%' that is not followed by two hex digits is copied as is.
                if (j == i) {
                    sb.append('%')
                    i++
                } else {
                    val decoded = try {
                        StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes.toByteArray())).toString()
                    } catch (e: CharacterCodingException) {
                        null
                    }
                    // An invalid run is copied back unchanged, so "%FF" stays "%FF".
                    sb.append(decoded ?: s.substring(i, j))
                    i = j
                }
            }
            return sb.toString()
        }

        // A bare file name: no directories, no characters a file system refuses, at most 120 chars.
        private fun cleanName(raw: String?): String {
            var s = (raw ?: "").trim()
            // Keeps only what follows the last slash or backslash.
            val cut = s.lastIndexOfAny(charArrayOf('/', '\\'))
            if (cut >= 0) s = s.substring(cut + 1)
            s = unsafeChars.replace(s, "").trim()
            // "." and ".." are rejected before trailing dots and spaces are trimmed.
            if (s == "." || s == ".." || s.isEmpty()) return ""
            s = s.trimEnd('.', ' ')
            // Keeps the last 120 characters, so the extension at the end survives.
            return if (s.length > 120) s.substring(s.length - 120) else s
        }

        private fun wholeNumber(t: JsonElement?): Int? {
            // Only JSON numbers whose text is plain digits with an optional minus sign are
            // accepted; "3.0" and "1e3" give null.
            if (t == null || !t.isJsonPrimitive || !t.asJsonPrimitive.isNumber) return null
            val text = t.asString
            val digits = text.removePrefix("-")
            if (digits.isEmpty()) return null
            if (!digits.all { it in '0'..'9' }) return null
            // Text that does not fit in a Long gives null.
            return text.toLongOrNull()?.toInt()
        }

        private fun fromBase64String(s: String): ByteArray {
            // Whitespace is removed first because the basic decoder rejects it; any other invalid
            // character still makes decode throw.
            val packed = if (s.any { it == ' ' || it == '\t' || it == '\r' || it == '\n' }) {
                s.filterNot { it == ' ' || it == '\t' || it == '\r' || it == '\n' }
            } else {
                s
            }
            return Base64.getDecoder().decode(packed)
        }

        internal fun accountOf(token: String?): String? {
            try {
                // The payload is the second dot-separated segment, decoded as base64url JSON.
                val segs = (token ?: "").split('.')
                if (segs.size < 2) return null
                val j = Json.parseObject(String(base64UrlDecode(segs[1]), StandardCharsets.UTF_8)) ?: return null
                val uid = j.get("user_id")
                if (uid != null && (uid.isJsonObject || uid.isJsonArray)) return null
                // Prefers user_id and falls back to sub. An object or array in either one, or any
                // parse failure, gives null.
                var id = j.str("user_id")
                if (id == null) {
                    val sub = j.get("sub")
                    if (sub != null && (sub.isJsonObject || sub.isJsonArray)) return null
                    id = j.str("sub")
                }
                return if (id.isNullOrEmpty()) null else id
            } catch (e: Exception) {
                return null
            }
        }

        internal fun docOwner(token: String?, backend: String?): String? {
            val account = accountOf(token)
            return if (account.isNullOrEmpty()) {
                null
            } else {
                account + "@" + (backend ?: "").trim().trimEnd('/').lowercase(Locale.ROOT)
            }
        }

        internal fun conversationStoreKey(account: String?, backend: String?, solution: String?): String? {
            if (account.isNullOrEmpty()) return null
            val b = (backend ?: "").trim().trimEnd('/').lowercase(Locale.ROOT)
            // Newlines separate the parts so neighbouring values cannot run together; a null
            // solution becomes "global".
            return hashKey(account + "\n" + b + "\n" + (solution ?: "global"))
        }

        // Whether a stored conversation has the shape this version can read.
        private fun storedShape(o: JsonObject): Boolean {
            if (!storedShapeTextual(o, "id") || !storedShapeTextual(o, "title")) return false
            val turns = o.get("turns")
            if (turns != null && !turns.isJsonNull) {
                if (!turns.isJsonArray) return false
                for (t in turns.asJsonArray) {
                    if (t.isJsonNull) continue
                    if (!t.isJsonObject) return false
                    val turn = t.asJsonObject
                    for (k in TURN_KEYS) {
                        val v = turn.get(k)
                        if (v != null && !v.isJsonNull && !v.isJsonPrimitive) return false
                    }
                }
            }
            val updated = o.get("updatedAt")
            // When present, updatedAt must read as a number and named as a boolean or number, and
            // handBack must be an array of primitives or nulls.
            if (updated != null && updated.asNumber() == null) return false
            val named = o.get("named")
            if (named != null && named.asBool() == null && named.asNumber() == null) return false
            val back = o.get("handBack")
            if (back != null && !back.isJsonNull) {
                if (!back.isJsonArray) return false
                for (t in back.asJsonArray) {
                    if (!t.isJsonNull && !t.isJsonPrimitive) return false
                }
            }
            return true
        }

        private val storeDir: String
            get() = (DataDir.path() ?: DataDir.resolve()).toString()

        private val prefPath: String
            get() = Paths.get(storeDir, "prefs.json").toString()

        /**
         * Only a real JSON boolean counts, so the string "true" gives null.
         */
        private fun asBool(t: JsonElement?): Boolean? =
            if (t != null && t.isJsonPrimitive && t.asJsonPrimitive.isBoolean) t.asBoolean else null

        /**
         * Elements that are not text are dropped rather than failing the whole array.
         */
        private fun asStringArray(t: JsonElement?): List<String>? = t.asArr()?.mapNotNull { it.asText() }
    /*
     * Gathers the static helpers a chat turn relies on: a JSON preference store guarded by one lock,
     * git queries run as bounded child processes, BOM-aware text reading with caps, and path, id and
     * label shaping. Git output flows through runGit into projectKey, which hashes it into a
     * per-project key, and into gitPorcelain, which returns a capped status snapshot. Files flow
     * through readAllText and textOf into readProjectRules and readTextCapped. Preferences are
     * reloaded from disk on every access, so getPref and setPref hold PREF_LOCK around the whole load,
     * change and write. Most helpers catch exceptions and return an empty, null or zero fallback
     * instead of throwing.
     */
        /** Guards every read-modify-write of the preference store, so a concurrent
         *  load→mutate→save cannot lose or resurrect a value. Reads (getPref) lock too. */
        private val PREF_LOCK = Any()

        /**
         * Each pattern ends in $, so only a trailing occurrence is removed.
         */
        private val GGUF_SUFFIX = Regex("""\.gguf$""", RegexOption.IGNORE_CASE)
        /**
         * Matches an optional dot, whitespace, underscore or hyphen, then q, a digit, then
         * letters, digits or underscores running to the end of the string.
         */
        private val QUANT_SUFFIX = Regex("""[.\s_-]?q\d[_a-z0-9]*$""", RegexOption.IGNORE_CASE)
        private val GIT_SUFFIX = Regex("""\.git$""", RegexOption.IGNORE_CASE)
        private val TRAILING_SLASHES = Regex("/+$")

        /** Non-empty `text` fields of a JSON array of objects; null when [t] is not an array. */
        private fun docTexts(t: JsonElement?): List<String>? {
            val arr = asArr(t) ?: return null
            // Entries for which str yields null are dropped by mapNotNull, and empty strings by
            // the filter, so an array with no usable entries gives an empty list rather than null.
            return arr.mapNotNull { str(asObj(it), "text") }.filter { it.isNotEmpty() }
        }

        /**
         * Only a JSON boolean true or the string "true" in any case counts as true; numbers, other
         * strings, objects, arrays and null are false.
         */
        private fun isTrue(t: JsonElement?): Boolean = when {
            t == null || !t.isJsonPrimitive -> false
            t.asJsonPrimitive.isBoolean -> t.asJsonPrimitive.asBoolean
            t.asJsonPrimitive.isString -> t.asJsonPrimitive.asString.equals("true", ignoreCase = true)
            else -> false
        }

        private fun newId(): String {
            // .NET-style ticks (100-ns since 0001-01-01) in hex + 4 random hex chars.
            val t = Instant.now()
            val dotNetEpoch = 62135596800L
            // Unix seconds are shifted onto the tick epoch and scaled by 10,000,000 ticks per
            // second, and nanoseconds divided by 100 add the sub-second ticks.
            val ticks = (t.epochSecond + dotNetEpoch) * 10_000_000L + (t.nano / 100)
            // The four random hex chars keep apart ids created within the same tick.
            return ticks.toString(16) + UUID.randomUUID().toString().replace("-", "").substring(0, 4)
        }

        private fun nowMs(): Long = System.currentTimeMillis()

        /** Display label for a model id — strips a trailing `.gguf` and a quant suffix. */
        private fun shortModel(n: String?): String {
            // Null becomes an empty string, so the result is never null.
            var s = n ?: ""
            s = GGUF_SUFFIX.replace(s, "")
            // The .gguf strip runs first because the quant pattern must sit at the very end:
            // "mistral-7b.Q4_K_M.gguf" becomes "mistral-7b.Q4_K_M", then "mistral-7b".
            s = QUANT_SUFFIX.replace(s, "")
            return s
        }

        /** A JWT's `exp` claim in epoch ms — unverified decode of the payload, only to read
         *  the expiry; 0 = unknown. */
        private fun tokenExpMs(token: String?): Long {
            return try {
                // A null token throws at !!; that, a bad segment or bad JSON all end in the catch
                // and give 0.
                val parts = token!!.split('.')
                // Without at least two dot-separated parts there is no payload segment to read.
                if (parts.size < 2) return 0L
                val payload = base64UrlDecode(parts[1])
                val json = Json.parseObject(String(payload, Charsets.UTF_8))
                (json.long("exp") ?: 0L) * 1000L
            } catch (_: Exception) { 0L }
        }

        /** base64url (RFC 4648 §5) → bytes. JWT segments arrive unpadded; the standard
         *  decoder demands the padding back. */
        private fun base64UrlDecode(s: String): ByteArray {
            // Maps the URL-safe alphabet back to the standard one before padding.
            var b = s.replace('-', '+').replace('_', '/')
            // A remainder of 2 needs two pad chars and 3 needs one, e.g. "eyJ" becomes "eyJ="; a
            // remainder of 1 is left for the decoder to reject, which the caller's catch absorbs.
            when (b.length % 4) {
                2 -> b += "=="
                3 -> b += "="
            }
            return Base64.getDecoder().decode(b)
        }

        /** Stable per-project key: the git `origin` URL (falling back to the repo root),
         *  normalized (.git suffix / trailing slash / case folded) then hashed; null when
         *  neither is available. */
        private fun projectKey(root: String): String? {
            var src = ""
            // Each git call is tried separately; a failure leaves src empty, so the repository
            // root is tried next.
            try { src = normalizeGitSrc(runGit(root, "config --get remote.origin.url")) } catch (_: Exception) { /* no git / no remote */ }
            if (src.isEmpty()) { try { src = normalizeGitSrc(runGit(root, "rev-parse --show-toplevel")) } catch (_: Exception) { /* no repo */ } }
            if (src.isEmpty()) return null
            val d = MessageDigest.getInstance("SHA-256").digest(src.toByteArray(Charsets.UTF_8))
            // Keeps the first 16 hex chars (8 bytes) of the digest, so every key is "git:" plus 16
            // chars.
            return "git:" + d.joinToString("") { "%02x".format(it.toInt() and 0xff) }.substring(0, 16)
        }

        private fun normalizeGitSrc(s: String?): String {
            var t = (s ?: "").trim()
            t = GIT_SUFFIX.replace(t, "")
            t = TRAILING_SLASHES.replace(t, "")
            return t.lowercase()
        }

        /** `git status --porcelain` output, capped at 1500 chars; empty on any failure. */
        private fun gitPorcelain(cwd: String): String {
            return try {
                // Uses an 8000 ms limit instead of the 15 s default; trimming happens before the
                // cap, so surrounding whitespace does not count toward it.
                val outp = runGit(cwd, "status --porcelain", 8000).trim()
                // Longer output keeps its first 1500 chars plus a newline and ellipsis, so the
                // result can be 1502 chars.
                if (outp.length > 1500) outp.substring(0, 1500) + "\n…" else outp
            } catch (_: Exception) { "" }
        }

        /** Runs `git <args>` in [cwd], bounded by [timeoutMs]; throws on spawn failure,
         *  timeout, or a non-zero exit. Stdin is closed and stdout is drained on a pool
         *  thread, so the wait stays bounded by the timeout. */
        private fun runGit(cwd: String?, args: String, timeoutMs: Int = 15_000): String {
            // args is split on spaces, so no single argument can contain a space; empty pieces
            // from repeated spaces are dropped, and a null or empty cwd leaves the child in this
            // process's working directory.
            val proc = ProcessBuilder(listOf("git") + args.split(' ').filter { it.isNotEmpty() }).apply {
                if (!cwd.isNullOrEmpty()) directory(File(cwd))
                // Discarding stderr keeps an unread error pipe from filling and blocking git.
                redirectError(ProcessBuilder.Redirect.DISCARD)
            }.start()
            // Closed stdin makes git fail rather than sit on interactive input
            try { proc.outputStream.close() } catch (_: Exception) { /* already gone */ }
            // Reading starts before waitFor, so a large stdout cannot fill the pipe buffer and
            // stall git before it exits.
            val reading = Bg.call {
                proc.inputStream.use { it.readAllBytes().toString(Charsets.UTF_8) }
            }
            // On timeout the process is killed and the method throws before exitValue, which
            // throws on a process still running.
            if (!proc.waitFor(timeoutMs.toLong(), TimeUnit.MILLISECONDS)) {
                try { proc.destroyForcibly() } catch (_: Exception) { /* best-effort */ }
                throw Exception("git timed out")
            }
            if (proc.exitValue() != 0) throw Exception("git exit ${proc.exitValue()}")
            return try {
                // The reader gets its own full timeout after exit, so one call can take close to
                // twice timeoutMs.
                reading.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            } catch (e: ExecutionException) {
                throw Exception("git output could not be read", e.cause ?: e)
            } catch (e: TimeoutException) {
                reading.cancel(true) // pool thread abandoned
                throw Exception("git timed out")
            }
        }

        /** Reads a text file, decoding by its BOM (UTF-8 / UTF-16 / UTF-32), else as UTF-8. */
        private fun readAllText(path: Path): String { val b = Files.readAllBytes(path); return textOf(b) }

        private fun textOf(raw: ByteArray): String {
            fun byteAt(i: Int): Int = raw[i].toInt() and 0xFF
            return when {
                raw.size >= 2 && byteAt(0)==0xFE && byteAt(1)==0xFF -> String(raw, 2, raw.size - 2, Charsets.UTF_16BE)
                // The UTF-32LE mark begins with the UTF-16LE mark FF FE, so it must be tested
                // first or a UTF-32LE file would decode as UTF-16LE.
                raw.size >= 4 && byteAt(0)==0xFF && byteAt(1)==0xFE && byteAt(2)==0 && byteAt(3)==0 ->
                    String(raw, 4, raw.size - 4, Charset.forName("UTF-32LE"))
                raw.size >= 2 && byteAt(0)==0xFF && byteAt(1)==0xFE -> String(raw, 2, raw.size - 2, Charsets.UTF_16LE)
                raw.size >= 3 && byteAt(0)==0xEF && byteAt(1)==0xBB && byteAt(2)==0xBF -> String(raw, 3, raw.size - 3, Charsets.UTF_8)
                raw.size >= 4 && byteAt(0)==0 && byteAt(1)==0 && byteAt(2)==0xFE && byteAt(3)==0xFF ->
                    String(raw, 4, raw.size - 4, Charset.forName("UTF-32BE"))
                else -> String(raw, Charsets.UTF_8)
            }
        }

        /** Project rules markdown from the first non-blank rules file, capped at 6000 chars. */
        private fun readProjectRules(root: String?): String? {
            // Candidates are tried in this order; a missing, unreadable or blank file moves on,
            // and a null root fails at !! inside the try for every candidate, giving null.
            for (rel in arrayOf("ZENVATIX.md", "AGENTS.md", ".zenvatix/rules.md", ".neueagentic/rules.md")) {
                try {
                    val p = Paths.get(root!!, rel.replace('/', File.separatorChar))
                    if (Files.isRegularFile(p)) {
                        val txt = readAllText(p)
                        // Blankness is judged after capping, so only the first 6000 chars decide
                        // whether a file is used.
                        val c = if (txt.length > 6000) txt.substring(0, 6000) else txt
                        if (c.isNotBlank()) return c
                    }
                } catch (_: Exception) { /* next rules file */ }
            }
            return null
        }

        /** Resolve a model-supplied path (relative to the project root, or absolute) to an abs path. */
        private fun resolvePath(root: String?, p: String?): String {
            // A null or empty path resolves to the root itself, or to "" when the root is null
            // too.
            if (p.isNullOrEmpty()) return root ?: ""
            val path = Paths.get(p)
            // Absolute paths, and rooted ones without a drive on Windows, are returned exactly as
            // given, without normalizing.
            if (path.isAbsolute || path.root != null) return p
            val basedir = if (root.isNullOrEmpty()) Paths.get("").toAbsolutePath().toString() else root
            // Example: root "/proj" and "src/../A.kt" give "/proj/A.kt"; without a root the JVM's
            // current directory is the base.
            return Paths.get(basedir).resolve(p).toAbsolutePath().normalize().toString()
        }

        /** Display path: relative to the project root (forward slashes), else the absolute path. */
        private fun relativeTo(root: String?, abs: String): String {
            return try {
                if (root.isNullOrEmpty()) return abs
                // Trimming then appending one separator means "/proj" never matches "/project/x";
                // example: root "/proj/" and "/proj/src/A.kt" give "src/A.kt".
                val rootFull = Paths.get(root).toAbsolutePath().normalize().toString().trimEnd(File.separatorChar) + File.separatorChar
                val absFull = Paths.get(abs).toAbsolutePath().normalize().toString()
                // Paths compare case-insensitively everywhere but on Linux.
                val ignoreCase = BackendClient.clientOs() != "linux"
                // Outside the root the caller's abs is returned unchanged, not its normalized
                // form.
                if (absFull.startsWith(rootFull, ignoreCase)) absFull.substring(rootFull.length).replace(File.separatorChar, '/')
                else abs
            } catch (_: Exception) { abs }
        }

        /** Read a text file, capped at [cap] chars. */
        private fun readTextCapped(path: String, cap: Int): String {
            // Unlike readProjectRules, read failures propagate to the caller.
            val p = Paths.get(path)
            val txt = readAllText(p)
            return if (txt.length > cap) txt.substring(0, cap) else txt
        }

        /** Short stable hex key for a string (first 16 hex chars of its SHA-256). */
        private fun hashKey(s: String?): String {
            // Null hashes the same as an empty string.
            val digest = MessageDigest.getInstance("SHA-256").digest((s ?: "").toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }.substring(0, 16)
        }

        /**
         * Locking the read stops it from seeing a file that setPref is rewriting within this
         * process.
         */
        private fun getPref(key: String): String? = synchronized(PREF_LOCK) { str(loadPrefs(), key) }

        /** Approval mode for a turn: the saved `ask`/`auto` choice, else the Settings default,
         *  else `ask`. */
        private fun approvalModeWire(opts: ZenvaTixOptionsPage?): String {
            val saved = getPref("approvalMode")
            // Any other saved value, including an empty one, falls through to the Settings
            // default.
            return if (saved == "ask" || saved == "auto") saved
            else (opts?.defaultApprovalModeWire ?: "ask")
        }

        /** Persist the user's approval mode; only `ask` and `auto` are stored. */
        private fun rememberApprovalMode(mode: String?) {
            if (mode == "ask" || mode == "auto") setPref("approvalMode", mode)
        }

        private fun loadPrefs(): JsonObject = try {
            val p = Paths.get(prefPath)
            // A missing file, a read error, a parse failure or a null parse all give a new empty
            // object; callers hold PREF_LOCK.
            if (Files.isRegularFile(p)) Json.parseObject(readAllText(p)) ?: JsonObject() else JsonObject()
        } catch (_: Exception) { JsonObject() }

        private fun setPref(key: String, value: String?) {
            synchronized(PREF_LOCK) {
                // A null value is stored as an empty string and the directory is created before
                // writing; any failure drops the write without notice, and if the file could not
                // be parsed it is rewritten holding only this key.
                try { val o = loadPrefs(); o.addProperty(key, value ?: ""); Files.createDirectories(Paths.get(storeDir)); Files.write(Paths.get(prefPath), Json.stringify(o).toByteArray(Charsets.UTF_8)) } catch (_: Exception) { /* best-effort */ }
            }
        }

        /** A stored value is textual (absent, JSON null or a primitive) rather than structural
         *  (array / object). */
        private fun storedShapeTextual(o: JsonObject, k: String): Boolean { val el = o.get(k); return el == null || el.isJsonNull || el.isJsonPrimitive }
    }
}
