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
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds the state that every tool round reads: the backend client, the fallback conversation, the
 * account epoch, the box key, the shared nonce set, the sign-out hold and the live approval mode.
 */
class ChatController {
    /**
     * Volatile, and a round reassigns its token before sending, so other threads see the swap.
     */
    @Volatile
    private var client: BackendClient
    @Volatile
    private var convId: String // default conversation id for tool rounds
    // Work started under an older epoch stands down instead of sending.
    private val accountEpoch: AtomicInteger
    @Volatile
    private var boxKey: BoxKey?
    // Capability-token nonces already seen, shared by every verification.
    private val seenNonces: MutableSet<String>
    /**
     * While this is held, a batch stops both before each call and again just before execution.
     */
    private val signOutHold: SignOutHold
    /**
     * Any value other than "auto" makes risky tools ask for approval.
     */
    @Volatile
    private var liveMode: String

	/**
	 * A mutable holder for connection-trouble details: a restart flag, a parked exception, a start
	 * instant, a cause text and a resume value.
	 */
	private class Trouble {
    var restart: Boolean = false
    var parked: ParkedException? = null
    var since: Instant? = null
    var cause: String? = null
    var resume: String? = null
}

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
        pathApproved = { p, writing -> this@ChatController.confirmTool(if (writing) "write_outside" else "read_outside", jobj("path" to p), "This tool wants to ${if (writing) "write outside" else "read outside"} the workspace.", true) },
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
            (calls).forEach { tok ->
                // Stop the batch if the account changed or a sign-out hold is active.
                if (epoch != accountEpoch.get()) return false
                // The return false on the line above and in the next line is a non-local return.
                // forEach is inline, so it leaves runClientTools entirely, not just this call.
                val tpStopped = signOutHold.held
                if (tpStopped) { stopForRefusal(conv); return false }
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
                    val rtEarly = seen.run { result ?: ToolResult(null, false) }
                    results[id] = rtEarly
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
            val btLine = "tool batch: ran ${results.size} tool(s): " +
                objects(calls).joinToString(", ") { c -> str(c, "name") ?: "" }
            Log.write(btLine)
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
                client.token = snapshotToken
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
            val btTrace = arr(resp, "trace")
            // Announce this round's trace steps from tracePos on.
			postAnnouncements(resp, conv, tracePos)
            // Example: with a trace of 7 steps and tracePos 4, steps from 4 on are announced and
            // the cursor moves to 7. A cursor already past the trace length stays where it is.
            if (btTrace != null && tracePos < btTrace.size()) tracePos = btTrace.size()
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
            val finStr = str(resp?.get("final_reasoning"))?.trim() ?: ""
            if (finStr.isNotEmpty()) postTo(conv, jobj("type" to "event", "kind" to "think", "payload" to finStr))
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
        if (run == null || !run.cts.isCancelled) runClientToolsFailed(conv, e)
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
        runClientToolsFailed(conv, e)
    }
    // Reached only after the 401, account-change or generic-failure catches.
    return false // error path (fell out of the try)
}

}
