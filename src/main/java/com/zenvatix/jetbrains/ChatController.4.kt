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
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Instant
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

class ChatController(private val ui: EditorUi) {

    @Volatile
    private var client: BackendClient = ui.backend

    @Volatile
    private var storeRoot: String? = ui.storeDir

    /**
     * Built with a null account, so pickUpRuns goes on only once this equals the key rebuilt for
     * the signed-in account, the current base URL and storeRoot.
     */
    @Volatile
    private var storeKey: String? = Companion.conversationStoreKey(null, client.baseUrl, storeRoot)

    /** Compared with the value read when work began, so work begun under an
     * earlier account is not carried on. */
    private val accountEpoch: AtomicInteger = AtomicInteger(0)

    /** Every run followed from this editor, keyed by the conversation it
     * belongs to. */
    private val runs: MutableMap<String, RunState> = HashMap()

    /**
     * takeUp calls runStarted only after its RunState is in runs, paired with runStoppedWorking in
     * its finally block.
     */
    private val signOutHold = SignOutHold()

    /** Run ids recorded through [knowRun]. */
    private val knownRuns: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /** Conversations whose run was stopped at pick-up because it waited for
     * this machine's tools. */
    private val interrupted: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    /**
     * Mutable holder handed to rideOut; takeUp starts it with restart false.
     */
    private class Trouble {
        var restart = false
        var parked: ParkedException? = null
        var since: Instant? = null
        var cause: String? = null
        var resume: String? = null
    }

    // ================================================================
    // Pick up runs left on the appliance
    // ================================================================

    private fun pickUpRuns() {
        // Any exception ends the whole pick-up with a single log line; tasks already handed to Bg
        // keep running.
        try {
            val token = TokenStore.get()
            val account = Companion.accountOf(token)
            val key = storeKey
            val c = client
            // Stops when no account is signed in, the token has expired, or the store key is not
            // the one this account, URL and root would produce.
            if (account.isNullOrEmpty() || Companion.isExpired(token)
                || key == null || key != Companion.conversationStoreKey(account, c.baseUrl, storeRoot)
            ) return // nobody is signed in, or the store is not this account's
            // Captured before the network call, so a sign-out or account switch during listRuns is
            // noticed below and in each handler.
            val epoch = accountEpoch.get()
            // Ids of the conversations stored for this account.
            val chats = loadConversations().list.mapNotNull { it.id }.toHashSet()
            if (chats.isEmpty()) return // a run found with no home here has no label to take up
            // The token goes onto the shared client, and the handlers set it again before their
            // own calls.
            c.token = token
            val listed = c.listRuns(Cancel.NONE)
            if (listed.status != 200 || epoch != accountEpoch.get()
                || RideNext.loginFor(token, account) == null
            ) return
            // A reply with no "runs" array is treated as an empty list.
            val array = arr(asObj(listed.data), "runs") ?: JsonArray()
            for (r in objects(array)) {
                val conv = Companion.str(r.get("conversation_id"))
                val id = Companion.str(r.get("run_id")) ?: continue
                val state = r.get("state")
                // Example: {"state":"live","done":false} counts as live, while
                // {"state":"finished","done":false} does not and is kept only if pausedFor names
                // what it waits for.
                val live = (state == null || state.isJsonNull || Companion.str(state) == "live")
                    && bool(r, "done") == false
                val paused = Companion.pausedFor(r)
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
            Log.write("pick-up: the appliance's runs could not be read — ${Companion.messageOf(e)}")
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
            Log.write("pick-up: run ${Companion.str(r.get("run_id"))} is followed by another editor here — not followed twice")
            // Forget the id, so a later pick-up looks at this run again.
            synchronized(knownRuns) { Companion.str(r.get("run_id"))?.let { knownRuns.remove(it) } }
            return
        }
        val run = RunState().apply {
            runId = Companion.str(r.get("run_id"))
            // The run is followed again under this editor's approval setting.
            mode = Companion.approvalModeWire(opts)
            supervisor = false
            this.token = token
            this.account = account
        }
        Companion.learnIds(run, r)
        // The loop run id is recorded as well, so a later pick-up does not dispatch it separately.
        knowRun(Companion.str(r.get("loop_run_id")))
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
            postTo(conv, jobj("type" to "error", "message" to Companion.messageOf(ex)))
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
            Log.write("pick-up: paused run ${Companion.str(r.get("run_id"))} is another editor's here — not offered twice")
            synchronized(knownRuns) { Companion.str(r.get("run_id"))?.let { knownRuns.remove(it) } }
            return
        }
        val run = RunState().apply {
            runId = Companion.str(r.get("run_id"))
            mode = Companion.approvalModeWire(opts)
            supervisor = false
            this.token = token
            this.account = account
        }
        Companion.learnIds(run, r)
        knowRun(Companion.str(r.get("loop_run_id")))
        if (!synchronized(runs) { if (runs.containsKey(conv)) false else { runs[conv] = run; true } }) return

        // The id the run waits on is read from approval_id for "approval" and from request_id for
        // any other pause.
        val want = Companion.str(if (awaiting == "approval") r.get("approval_id") else r.get("request_id"))
        // The card is read by attaching to the run for at most 15 seconds.
        var fin: JsonObject? = null
        try {
            // Linked to the run's own cancel, so stopping the run also ends the attach; the
            // finally block cancels it once the 15 000 ms window is over.
            val cut = Cancel.linked(run.cts)
            try {
                cut.cancelAfter(15_000)
                val c = client
                c.token = token
                // Attaches to the loop run when its id is known, otherwise to the run itself; only
                // "final" events are kept, the last one winning.
                c.attachRun(Companion.str(r.get("loop_run_id")) ?: run.runId, { ev -> if (ev.type == "final") fin = ev.data }, cut)
            } finally {
                cut.cancel()
            }
        } catch (e: Exception) {
            Log.write("pick-up: the card of paused run ${run.runId} was not handed back — ${Companion.messageOf(e)}")
        }
        // The slot may have been ended or replaced during the wait, and then this run is no longer
        // offered.
        if (runFor(conv) !== run) return
        val shown = if (awaiting == "approval") fin?.get("pending_approval") else fin?.get("pending_question")
        val so = asObj(shown)
        val named = so?.let { Companion.str(if (awaiting == "approval") it.get("approval_id") else it.get("request_id")) }
        // Example: listed approval_id "a1" and a final pending_approval with approval_id "a1" is
        // offered back, while "a2", a missing card or a missing id ends the run.
        if (want.isNullOrEmpty() || named != want || so == null || run.stopRequested || epoch != accountEpoch.get()) {
            // The card read back is not the one the run waits for.
            endRun(conv)
            return
        }

        Log.write("pick-up: run ${run.runId} waited for the person's $awaiting when the editor restarted — offered back")
        if (awaiting == "approval") { run.pending = so; postTo(conv, jobj("type" to "pending", "approval" to so)) }
        else { run.question = so; postTo(conv, jobj("type" to "question", "question" to so)) }
        // The run is no longer working; it waits for the person with its slot held.
        postTo(conv, jobj("type" to "running", "value" to false))
        // The run slot is kept.
    }

    /** Stop on the appliance a run that was waiting for this machine's tools,
     * so those tools are not run again. */
    private fun endInterrupted(conv: String, r: JsonObject, token: String?, account: String?, epoch: Int) {
        if (epoch != accountEpoch.get() || runFor(conv) != null) return
        if (!claim(conv)) {
            Log.write("pick-up: paused run ${Companion.str(r.get("run_id"))} is another editor's here — not stopped")
            synchronized(knownRuns) { Companion.str(r.get("run_id"))?.let { knownRuns.remove(it) } }
            return
        }
        try {
            Log.write("pick-up: run ${Companion.str(r.get("run_id"))} waited for this machine's tools when the editor restarted — stopped, its tools not run again")
            val c = client
            c.token = token
            // Stops it by run_id, not by the loop run id.
            c.stopRun(Companion.str(r.get("run_id")))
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
        val name = Companion.artifactFileName(urlPath, label)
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
                val pending = Companion.docHttp.sendAsync(req.build(), HttpResponse.BodyHandlers.ofByteArray())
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
                post(jobj("type" to "error", "message" to "Could not save $name: ${Companion.messageOf(e)}"))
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
}
