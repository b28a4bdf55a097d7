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
package com.zenvatix.jetbrains

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The volatile client is copied into a local before its token is set and a request is made, so one
 * request always uses one client object even if the field is swapped meanwhile.
 */
class ChatController(
  @Volatile private var client: BackendClient,
) {

  // Turns of the conversation on screen; changed under [stateLock].
  @Volatile private var history: MutableList<ConversationTurn> = CopyOnWriteArrayList()

  // Guards reads and writes of [history] and [convId], which more than one thread touches.
  private val stateLock = Any()
  /**
   * injectMidRun reads this once into conv, so the reply and the recorded turn still go to that
   * conversation if the user switches while the request is out.
   */
  @Volatile private var convId: String

  // A ride started under another value of this counter belongs to a previous account
  // and must not continue.
  private val accountEpoch = AtomicInteger()

  // Conversations whose run the server is currently not answering for. A set, not a
  // single flag, because rides can overlap.
  private val waitingFor = mutableSetOf<String>()

  // Why a ride-out started and where it should pick up.
  private class Trouble {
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
  private fun recordFollowupFor(conv: String, frame: JsonElement) {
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
      if (added && conv != null) persist(conv, savedTurns, savedPath)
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
    t.parked?.let { p -> for (id in p.runIds) Companion.learnId(run, id) }

    // The model refused: hand the turn back as an offer instead of re-asking it.
    if (t.parked?.reason == "model_unavailable") {
      return RideNext().apply {
        kind = "offer"
        runId = t.parked?.runIds?.firstOrNull() ?: run.runId
      }
    }

    val waitSince = t.since ?: Recovery.now()
    var replaced = t.restart
    // A parked run's retryAfterMs delays the first try; otherwise it starts at once.
    var pause: Int = t.parked?.retryAfterMs ?: 0
    var act = t.resume
    var tries = 0

    // Whether this ride has to end: cancelled, stopped, superseded, or from another account.
    fun stopped(): Boolean =
      ct.isCancelled || run.stopRequested || epoch != accountEpoch.get() || runFor(conv) !== run

    // The wait notice only shows once a restart has been seen.
    fun waiting(on: Boolean) = waitingOn(conv, on && replaced)

    val chasing = run.runId ?: "?"
    Log.write("ride-out: looking for run $chasing (" +
      (if (t.parked != null) "parked: ${t.parked?.reason}" else if (replaced) "restart" else "no restart seen") + ")")
    waiting(true)
    try {
    while (true) {
      tries += 1
      if (pause > 0) { firstAwait(); Recovery.sleep(pause, ct) }
      pause = 0

      if (stopped()) return RideNext.of("stopped")
      // Give up after three minutes of looking, never on the first try.
      if (tries > 1 && Recovery.elapsedMs(waitSince) > 180_000.0) {
        return RideNext.gone(replaced, t.cause)
      }

      val intended = act
      val d: RecoveryDecision = if (intended != null) {
        // Cleared so a Resume is attempted only once; later passes list runs instead.
        act = null
        RecoveryDecision.of("resume", intended, "the person pressed Resume")
      } else {
        // Ask with the login this run belongs to; stop if it is no longer held.
        val key = RideNext.loginFor(run) ?: return RideNext.accountChanged()
        val c = client
        // Each list call carries the run's own login, which may differ from the client's current
        // token.
        c.token = key
        val list = try {
          firstAwait(); c.listRuns(ct)
        } catch (e: Exception) {
          if (stopped()) return RideNext.of("stopped")
          replaced = true; waiting(true)
          pause = Recovery.backoffMs(tries); continue
        }
        when {
          list.status == 401 -> return refusedWhileRiding()
          list.status == 404 -> return RideNext.gone(replaced, t.cause)
          // Any other status, such as 503, is treated like a failed request.
          list.status != 200 -> {
            replaced = true; waiting(true)
            pause = Recovery.backoffMs(tries); continue
          }
        }
        // The primary id (possibly null) plus all alternate ids let Recovery match the run under
        // any id it was known by.
        val ids = ArrayList<String?>().apply { add(run.runId); addAll(run.altIds) }
        Recovery.decide(list.data, ids, run.finalSeen, run.lastRound != null,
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
        if (!replaced) return RideNext.gone(false, t.cause)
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
      val seen = step.parked
      // A refusal reported by the step is handed back as an offer too.
      if (seen != null && seen.reason == "model_unavailable") {
        return RideNext().apply {
          kind = "offer"
          runId = seen.runIds.firstOrNull() ?: d.runId
        }
      }
      // A step that restarted or parked counts as a restart.
      if (step.restart || seen != null) replaced = true
      waiting(true)
      // The step's own pause wins, then the parked retryAfterMs, then the back-off for this try.
      pause = step.pause ?: seen?.retryAfterMs ?: Recovery.backoffMs(tries)
    }
    } finally {
      // Every exit clears the wait notice.
      waitingOn(conv, false)
    }
  }

  /** Body for a resume POST — same caller capabilities as the original turn. */
  private fun resumeBody(conv: String, run: RunState): JsonObject {
    val cfg = options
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
  private fun resumeAndFollow(conv: String, run: RunState, runId: String): RideNext {
    // Example: a 503 with retryAfterMs 2000 returns again(true, 2000), and rideOut then sleeps
    // 2000 ms before its next pass.
    val answer: BackendClient.ResumeAnswer
    try {
      val body = resumeBody(conv, run)
      val key = RideNext.loginFor(run) ?: return RideNext.accountChanged()
      val c = client
      c.token = key
      firstAwait()
      answer = c.resumeRun(runId, body, run.cts)
    } catch (e: Exception) {
      // A failed request means stopped if the run was cancelled, else again with the restart flag
      // set.
      return if (run.cts.isCancelled) RideNext.of("stopped") else RideNext.again(true)
    }
    val r = answer
    Log.write("ride-out: resume $runId -> HTTP ${r.status}")
    return when {
      r.status == 202 -> {
        val d = r.data.asObj()
        // The accepted answer may carry new run ids; following uses its run_id, falling back to
        // the requested one.
        Companion.learnIds(run, d)
        run.finalSeen = false; run.seenInBuffer = 0 // a fresh attempt starts over
        follow(conv, run, str(d?.get("run_id")) ?: runId)
      }
      // 409: the run is already going; re-attach to it.
      r.status == 409 -> follow(conv, run, runId)
      r.status == 401 -> refusedWhileRiding()
      else -> RideNext.again(r.status >= 500, pause = r.retryAfterMs)
    }
  }
}
