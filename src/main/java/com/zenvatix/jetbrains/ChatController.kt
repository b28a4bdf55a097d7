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
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class ChatController {
    @Volatile
    private var client: BackendClient = BackendClient.create()
    @Volatile
    private var history = mutableListOf<ConversationTurn>()
    @Volatile
    private var convId: String = ""
    // Latch of the handler running on this thread; counted down at its first
    // wait so the dispatcher can take the next message.
    private val dispatchGate = java.lang.ThreadLocal<java.util.concurrent.CountDownLatch?>()

    // Counts handlers that did not reach a wait within the window; the next
    // message was taken beside them.
    private val dispatchLate = java.util.concurrent.atomic.AtomicInteger(0)

    // Set once the first web message has loaded the stored token into the client.
    private val opened = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * Consulted by sendState: an expired token it holds is kept rather than cleared.
     */
    private val signOutHold = SignOutHold()
    // Approval mode currently in effect, set by the page or from the options.
    @Volatile
    private var liveMode: String = "auto"
    /**
     * A null value means no model has been chosen yet, and sendState then calls restoreModel.
     */
    @Volatile
    private var selectedModel: String? = null

    // One run per conversation.
    private val runs: MutableMap<String, RunState> = ConcurrentHashMap()

    /** Runs the work on a background thread and waits until it reaches its first wait or ends. */
    private fun handing(type: String, work: () -> Unit) {
        // Counted down by firstAwait or by the finally block, whichever comes first; a second
        // countDown does nothing, because a CountDownLatch never goes below zero.
        val gate = java.util.concurrent.CountDownLatch(1)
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
            gate.await(1000, java.util.concurrent.TimeUnit.MILLISECONDS)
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
    private fun whenAny(task: java.util.concurrent.Future<*>?, ms: Long) {
        if (task == null) return
        try {
            task.get(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (e: java.util.concurrent.TimeoutException) {
        } catch (e: java.util.concurrent.ExecutionException) {
        } catch (e: java.util.concurrent.CancellationException) {
        } catch (e: InterruptedException) {
            // Only the interrupt flag is restored; the caller carries on as if the wait had timed
            // out.
            Thread.currentThread().interrupt()
        }
    }

    /** Waits for the task and rethrows the cause of its failure. */
    private fun <T> awaitTask(task: java.util.concurrent.Future<T>): T = try {
        task.get()
    } catch (e: java.util.concurrent.ExecutionException) {
        // Callers see the original exception rather than the wrapper; the wrapper is thrown only
        // when there is no cause.
        throw e.cause ?: e
    }

    fun onWebMessage(msg: JsonObject?) {
        if (msg == null) return
        // Load the stored token into the client on the first message.
        if (opened.compareAndSet(false, true)) {
            client.token = TokenStore.get()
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
                    var won: java.util.concurrent.Future<*>? = null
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
                        // A null or empty id means no backend call; won stays null and both waits
                        // below return at once.
                        won = if (stopId.isNullOrEmpty()) null
                              else Bg.call { c.stopRun(stopId) }
                        if (r.streaming) {
                            // A streaming run waits up to 3 s for the backend stop before it is cancelled.
                            if (won != null) firstAwait()
                            whenAny(won, 3_000)
                        }
                        // Every run that is found is cancelled here, whether it was streaming or
                        // not, and only after the waits.
                        r.cts.cancel()
                    }
                    // Wait up to 10 s for the backend stop before confirming.
                    if (won != null) firstAwait()
                    whenAny(won, 10_000)
                    post(jobj("type" to "stopAnswered"))
                }
                "pickDoc" -> handing(type) { pickDoc() }
                "pickRef" -> handing(type) { pickRef() }
                "addFile" -> handing(type) { addFile() }
                "approve" -> handing(type) {
                    val controller = this
                    controller.approve(str(msg, "approvalId") ?: "", obj(msg, "approvals") ?: JsonObject(),
                        str(msg, "approvalMode"),
                        always = arr(msg, "always")?.mapNotNull { str(it) }?.filter { it.isNotEmpty() })
                }
                "runSteps" -> handing(type) {
                    // The reply goes to the conversation that asked.
                    val conv = convId
                    // Load the current token first.
                    client.token = TokenStore.get()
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
        client.token = token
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
            "version" to (getExtensionVersion()),
            "language" to java.util.Locale.getDefault().toLanguageTag()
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

}
