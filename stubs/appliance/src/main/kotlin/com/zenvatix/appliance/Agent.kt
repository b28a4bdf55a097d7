/*
 * Stand-in for the appliance: its agent loop, with a few plain rules in place of a model. The last
 * line of the message decides; its clauses (split on ";") are worked one after another, a clause
 * that needs this machine's tools, an approval or an answer ending the round with a pending_*
 * result, which the continuation (tool_result, approve, answer) carries on. Every frame is kept
 * with the run (and written to the data folder) so an attach replays it; a run left working when
 * the stand-in stops is listed as interrupted and resumable when it starts again.
 */
package com.zenvatix.appliance

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue

class Agent(
    private val dataDir: Path,
    private val caps: Caps,
    private val auth: Auth,
    private val pool: ExecutorService,
    private val log: (String) -> Unit,
) {
    private val runs = ConcurrentHashMap<String, Run>()
    /** Runs whose round a continuation (tool_result, approve, answer) works: its reply carries the follow-ups. */
    private val carried: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val runsDir: Path = Files.createDirectories(dataDir.resolve("runs"))
    @Volatile var closing = false
    val models: List<String> = auth.conf.arr("models").strings().ifEmpty { listOf("standin-small", "standin-large") }
    private val activeFile = dataDir.resolve("active_models.json")
    private val active: JsonObject = parse(if (Files.exists(activeFile)) Files.readString(activeFile) else null)?.asJsonObject ?: JsonObject()

    init {
        Files.list(runsDir).use { files ->
            for (f in files.filter { it.toString().endsWith(".json") }) {
                val r = try { gson.fromJson(Files.readString(f), Run::class.java) } catch (_: Exception) { null } ?: continue
                if (r.state == "live") { r.state = "interrupted"; r.reason = "restart" }
                if (r.state == "awaiting_client_tools") redeliver(r)
                runs[r.id] = r
                write(r)
            }
        }
        if (runs.isNotEmpty()) log("runs kept in $runsDir: " + runs.values.joinToString { "${it.id} (${it.state})" })
    }

    fun activeModel(user: String): String = active.str(user)?.takeIf { it in models } ?: models.first()

    /** `POST /models/active {name}`: false for a model it does not have. */
    fun setActive(user: String, name: String?): Boolean {
        if (name.isNullOrEmpty() || name == "__default__") active.remove(user)
        else if (name in models) active.addProperty(user, name) else return false
        synchronized(active) { Files.writeString(activeFile, active.toString()) }
        return true
    }

    fun run(user: String, id: String?): Run? = runs[id]?.takeIf { it.owner == user }

    // ── Starting, following and listing runs ───────────────────────────────

    /** `POST /agent/loop/stream`: a new run, its meta frame written; the caller starts [work]. */
    fun start(user: String, req: JsonObject): Run {
        val ctx = req.obj("context")
        val m = req.str("message") ?: ""
        val r = Run().apply {
            id = "run-" + uid(); owner = user
            conv = ctx.str("conversation_id")?.takeIf { it.isNotEmpty() } ?: ("conv-" + uid())
            message = m
            clauses = m.trimEnd().substringAfterLast('\n').split(';').map { it.trim() }.filter { it.isNotEmpty() }
                .toMutableList().ifEmpty { mutableListOf("") }
            maxRounds = (req.long("max_iterations") ?: 8).toInt().coerceAtLeast(1)
            model = req.str("model") ?: activeModel(user)
            clientTools = req.bool("client_tools") ?: true
            machineTools = req.arr("client_machine_tools")?.strings()?.toMutableList()
            images = req.arr("images")?.size() ?: 0
            orgApproval = auth.user(user).str("org_approval_mode")
            transcript = features(user).long("server_transcript") == 1L
            userTurn = req.str("client_turn_id")?.takeIf { TURN.matches(it) } ?: ("u-" + uid())
            assistantTurn = "a-" + uid()
            busy = true
        }
        runs[r.id] = r
        log("run ${r.id} for $user in ${r.conv} with ${r.model}: ${r.clauses}")
        emit(r, "meta", jo("run_id" to r.id, "conversation_id" to r.conv, "user_turn_id" to r.userTurn,
            "transcript" to if (r.transcript) "complete" else null))
        return r
    }

    /** The features the users file gives [user] (`server_transcript: 1` and the like). */
    fun features(user: String): JsonObject = auth.user(user).obj("features")?.deepCopy() ?: JsonObject()

    /** The caller's runs, as `GET /agent/runs` lists them: a working or ended run has no state, only done. */
    fun list(user: String): JsonObject = jo("runs" to runs.values
        .filter { it.owner == user && (it.ended == 0L || System.currentTimeMillis() - it.ended < 900_000) }
        .sortedBy { it.id }.map { r ->
            jo("run_id" to r.id, "conversation_id" to r.conv, "done" to r.done,
                "state" to r.state.takeIf { it == "interrupted" || it == "awaiting_client_tools" || it == "paused" }, "resumable" to (r.state == "interrupted"), "reason" to r.reason,
                "request_id" to (r.pending.obj("pending_client_tools") ?: r.pending.obj("pending_question")).str("request_id"),
                "awaiting" to when { r.pending.obj("pending_approval") != null -> "approval"; r.pending.obj("pending_question") != null -> "answer"; else -> null },
                "approval_id" to r.pending.obj("pending_approval").str("approval_id"),
                "stop_reason" to r.stopReason)
        })

    /**
     * Writes the run's SSE frames to [out]: those so far, then live ones while a round is being
     * worked on, then `done`. With [start], the new run's first round starts once this follower is listed.
     */
    fun follow(r: Run, out: java.io.OutputStream, start: Boolean) {
        val q = LinkedBlockingQueue<JsonObject>()
        val replay: List<JsonObject>
        val live: Boolean
        synchronized(r) { replay = r.frames.map { it.asJsonObject }; live = r.busy; if (live) r.listeners.add(q) }
        if (start) pool.submit { advance(r) }
        try {
            replay.forEach { frame(out, it) }
            while (live) {
                val f = q.poll(15, java.util.concurrent.TimeUnit.SECONDS)
                if (f === END) break
                // A quiet round gets an SSE comment: it keeps the connection alive and is no frame.
                if (f == null) { out.write(": ping\n\n".toByteArray()); out.flush() } else frame(out, f)
            }
            frame(out, jo("kind" to "done", "data" to jo("run_id" to r.id)))
        } catch (_: java.io.IOException) {
            // the follower went away; the run carries on without it
        } finally {
            synchronized(r) { r.listeners.remove(q) }
        }
    }

    private fun frame(out: java.io.OutputStream, f: JsonObject) {
        out.write("event: ${f.str("kind")}\ndata: ${gson.toJson(f.get("data"))}\n\n".toByteArray(Charsets.UTF_8))
        out.flush()
    }

    /** `POST /agent/runs/{id}/resume`: 202 and the run carried on, or 409 when it is not interrupted. */
    fun resume(r: Run): Pair<Int, JsonObject> {
        synchronized(r) {
            if (r.busy || r.state != "interrupted") return 409 to jo("detail" to "run ${r.id} is ${if (r.busy) "working" else r.state}, not interrupted")
            r.busy = true; r.state = "live"; r.reason = null; r.frames = JsonArray()
        }
        if (r.model !in models) r.model = activeModel(r.owner)
        log("run ${r.id} resumed at clause ${r.next + 1} of ${r.clauses.size}")
        emit(r, "meta", jo("run_id" to r.id, "conversation_id" to r.conv, "user_turn_id" to r.userTurn, "resumed" to true))
        pool.submit { advance(r) }
        return 202 to jo("run_id" to r.id)
    }

    /** `POST /agent/runs/{id}/stop`. */
    fun stop(r: Run): JsonObject {
        r.stop = true
        val now = synchronized(r) { (!r.busy && !r.done).also { if (it) r.busy = true } }
        if (now) try { finish(r, "stopped") } finally { endRound(r) }
        log("run ${r.id} stop asked (${r.state})")
        return jo("ok" to true, "run_id" to r.id, "state" to r.state)
    }

    // ── Continuations ──────────────────────────────────────────────────────

    /** `POST /agent/tool_result`. */
    fun toolResult(user: String, b: JsonObject): Pair<Int, JsonObject> {
        val rid = b.str("request_id")
        val r = waiting(user, rid) { it.obj("pending_client_tools").str("request_id") }
            ?: return 404 to jo("detail" to "no round $rid waits for tool results")
        return carryOn(r, rid) { p ->
            val call = p.obj("pending_client_tools").arr("calls")!![0].asJsonObject
            val res = b.obj("results").obj(call.str("id")!!)
            val obs = res.str("observation") ?: ""
            val ok = res.bool("success") == true
            val name = call.str("name")!!
            val args = call.obj("arguments")!!
            val pt = r.patch
            if (name == "read_file" && pt != null) {
                val old = pt.str("old")!!
                if (!ok || !obs.contains(old)) {
                    r.patch = null
                    did(r, "patch", "patch ${pt.str("path")}: «$old» was not found in it" + if (ok) "" else " (the read failed: ${firstLine(obs)})")
                    true
                } else {
                    !tools(r, "apply_patch", "path" to pt.str("path"), "patch" to diff(pt.str("path")!!, obs, old, pt.str("new")!!))
                }
            } else {
                r.patch = null
                val what = args.str("path") ?: args.str("command") ?: args.str("message") ?: args.str("pattern") ?: args.str("query") ?: ""
                did(r, name, "$name${if (what.isEmpty()) "" else " $what"}: ${if (ok) "ok" else "failed"} — " +
                    "${obs.length} chars, ${obs.trimEnd().lines().size} line(s); first line: «${firstLine(obs)}»")
                true
            }
        }
    }

    /** `POST /agent/approve`. */
    fun approve(user: String, b: JsonObject): Pair<Int, JsonObject> {
        val aid = b.str("approval_id")
        val r = waiting(user, aid) { it.obj("pending_approval").str("approval_id") }
            ?: return 404 to jo("detail" to "no approval $aid is waiting")
        return carryOn(r, aid) { p ->
            val a = p.obj("pending_approval")!!
            val items = a.arr("items")!!.map { it.asJsonObject }
            val yes = items.all { b.obj("approvals").bool(it.str("id")!!) == true }
            val always = b.arr("always").strings().any { id -> items.any { it.str("id") == id } }
            did(r, "approve", "${if (yes) "approved" else "declined"}: ${a.str("action")}${if (always && yes) " (always)" else ""}")
            true
        }
    }

    /** `POST /agent/answer`: 400 when the choice fits no option. */
    fun answer(user: String, b: JsonObject): Pair<Int, JsonObject> {
        val qid = b.str("request_id")
        val r = waiting(user, qid) { it.obj("pending_question").str("request_id") }
            ?: return 404 to jo("detail" to "no question $qid is waiting")
        val q = r.pending.obj("pending_question")
        if (q != null && !r.busy) {
            val choices = q.arr("choices").strings()
            val picked = b.arr("choice").strings()
            if (b.str("question_id") != q.str("question_id")) return 400 to jo("detail" to "that answers another question")
            if (b.str("other").isNullOrBlank() && (picked.isEmpty() || picked.any { it !in choices })) {
                return 400 to jo("detail" to "${picked.ifEmpty { listOf("nothing") }.joinToString()} fits no option of: ${choices.joinToString(" / ")}")
            }
        }
        return carryOn(r, qid) { p ->
            val other = b.str("other")?.trim()
            val q2 = p.obj("pending_question")!!
            did(r, "ask", "${q2.str("question")} — you ${if (!other.isNullOrEmpty()) "answered «$other»" else "chose ${b.arr("choice").strings().joinToString(", ")}"}")
            true
        }
    }

    private fun waiting(user: String, id: String?, key: (JsonObject?) -> String?): Run? =
        if (id.isNullOrEmpty()) null
        else runs.values.firstOrNull { it.owner == user && (key(it.pending) == id || id in it.answered) }

    /** Applies one continuation to the run waiting on [id] ([apply] says whether the clause is done), then works on. */
    private fun carryOn(r: Run, id: String?, apply: (JsonObject) -> Boolean): Pair<Int, JsonObject> {
        val p: JsonObject
        synchronized(r) {
            if (r.busy) return 409 to jo("detail" to "run ${r.id} is still working on the last round")
            if (r.state == "interrupted") return reply(r)
            if (id in r.answered || r.pending == null) return reply(r)
            r.busy = true
            p = r.pending!!
            r.pending = null
            r.state = "live"
            r.answered.add(id!!)
        }
        carried.add(r.id)
        try {
            if (apply(p)) step(r)
        } catch (e: Exception) {
            if (!closing) fail(r, "the stand-in broke: $e")
        } finally {
            carried.remove(r.id)
            endRound(r)
        }
        return reply(r)
    }

    private fun reply(r: Run): Pair<Int, JsonObject> = when (r.state) {
        "interrupted" -> 503 to jo("parked" to true, "reason" to r.reason, "run_id" to r.id, "retry_after" to 1)
        "failed" -> 500 to jo("detail" to r.last.str("error"), "error_id" to r.last.str("error_id"))
        else -> 200 to (r.last ?: JsonObject())
    }

    // ── Inject, steps, model wait, ack ─────────────────────────────────────

    fun inject(r: Run, b: JsonObject): Pair<Int, JsonObject> {
        if (r.done) return 409 to jo("ok" to false, "detail" to "run ${r.id} has ended")
        val id = "fu-" + uid()
        synchronized(r) { r.injects.add(jo("id" to id, "text" to (b.str("message") ?: ""), "client_turn_id" to b.str("client_turn_id"), "state" to "queued")) }
        write(r)
        return 200 to jo("ok" to true, "id" to id)
    }

    fun withdraw(r: Run, id: String?): Pair<Int, JsonObject> {
        val f = synchronized(r) { r.injects.map { it.asJsonObject }.firstOrNull { it.str("id") == id } }
            ?: return 404 to jo("ok" to false, "detail" to "no follow-up $id")
        val ok = synchronized(r) { (f.str("state") == "queued").also { if (it) f.addProperty("state", "withdrawn") } }
        write(r)
        return 200 to jo("ok" to true, "withdrawn" to ok)
    }

    fun steps(r: Run): JsonObject = jo("steps" to r.steps, "stop_reason" to r.stopReason)

    fun modelWait(r: Run): JsonObject {
        val s = r.slowSince
        return jo("waiting" to (s > 0), "waited_s" to if (s > 0) (System.currentTimeMillis() - s) / 1000 else 0, "model" to r.model)
    }

    fun ack(user: String, b: JsonObject): JsonObject {
        val r = runs.values.firstOrNull { it.owner == user && it.assistantTurn == b.str("assistant_turn_id") && it.conv == b.str("conversation_id") }
        r?.let { it.acked = true; write(it) }
        return jo("ok" to true, "acked" to (r != null))
    }

    /** `GET /models/activity`: what the runs of every user are doing now. */
    fun activity(user: String): JsonObject {
        val busy = runs.values.filter { it.busy }
        return jo("processing" to busy.isNotEmpty(), "attributable" to busy.count { it.owner == user },
            "others" to busy.count { it.owner != user },
            "models" to models.map { m -> jo("name" to m, "active_runs" to busy.count { it.model == m }, "processing" to busy.any { it.model == m }) })
    }

    /** Drops the caller's runs of a conversation. */
    fun forget(user: String, conv: String): Int {
        val gone = runs.values.filter { it.owner == user && it.conv == conv && !it.busy }
        gone.forEach { runs.remove(it.id); Files.deleteIfExists(runsDir.resolve(it.id + ".json")) }
        return gone.size
    }

    /** The stand-in is stopping: runs being worked on park at this point, to be resumed after a start. */
    fun shutdown() {
        closing = true
        for (r in runs.values) synchronized(r) {
            if (!r.busy) return@synchronized
            r.state = "interrupted"; r.reason = "shutdown"
            val f = jo("kind" to "parked", "data" to jo("reason" to "shutdown", "run_id" to r.id, "retry_after" to 2))
            r.frames.add(f)
            r.listeners.forEach { it.offer(f); it.offer(END) }
            r.listeners.clear()
            write(r, force = true)
        }
    }

    // ── The rules ──────────────────────────────────────────────────────────

    /** Works a new or resumed round; the caller has set busy. */
    fun advance(r: Run) {
        try {
            step(r)
        } catch (e: Exception) {
            if (!closing) fail(r, "the stand-in broke: $e")
        } finally {
            endRound(r)
        }
    }

    /** Works clauses until one ends the round. */
    private fun step(r: Run) {
        if (r.model !in models) { park(r, "model_unavailable"); return }
        while (!closing) {
            takeInjects(r)
            if (r.stop) return finish(r, "stopped")
            if (r.next >= r.clauses.size) return finish(r, "answer")
            if (r.rounds >= r.maxRounds) { r.notes.add("stopped after ${r.maxRounds} rounds (max_iterations)"); return finish(r, "max_iterations") }
            r.rounds++
            if (clause(r, r.clauses[r.next])) return
        }
    }

    /** Works one clause; true when it ended the round (a pause, a park, a failure or the closing). */
    private fun clause(r: Run, c: String): Boolean {
        val word = c.substringBefore(' ').lowercase()
        val rest = c.substringAfter(' ', "").trim()
        val (head, body) = colon(rest)
        return when {
            word == "read" && rest.isNotEmpty() -> tools(r, "read_file", "path" to rest)
            word == "list" -> tools(r, "list_dir", "path" to rest.ifEmpty { "." })
            word == "find" && rest.isNotEmpty() -> tools(r, "find_files", "pattern" to rest)
            word == "search" && rest.isNotEmpty() -> tools(r, "search_files", "query" to rest)
            word == "git" && rest in setOf("status", "diff", "log") -> tools(r, "git_$rest")
            word == "write" && body != null -> tools(r, "write_file", "path" to head, "content" to body + "\n")
            word == "patch" && body != null && body.contains("=>") -> {
                r.patch = jo("path" to head, "old" to body.substringBefore("=>").trim(), "new" to body.substringAfter("=>").trim())
                tools(r, "read_file", "path" to head)
            }
            word == "run" && rest.isNotEmpty() -> tools(r, "run_shell", "command" to rest)
            word == "test" -> tools(r, "run_tests", "command" to rest.ifEmpty { null })
            word == "commit" && rest.isNotEmpty() -> tools(r, "git_commit", "message" to rest)
            word == "ask" && rest.isNotEmpty() -> {
                val q = if ('?' in rest) rest.substringBeforeLast('?') + "?" else rest
                val choices = rest.substringAfterLast('?', "").split('/').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("Yes", "No") }
                pause(r, "paused", "pending_question" to jo("request_id" to "q-" + uid(), "question_id" to "q" + (r.steps.size() + 1),
                    "question" to q, "choices" to choices, "allow_other" to true, "multiple" to false))
            }
            word == "approve" && rest.isNotEmpty() -> pause(r, "paused", "pending_approval" to jo("approval_id" to "ap-" + uid(),
                "action" to rest, "title" to "Approve: $rest",
                "items" to listOf(jo("id" to "item-1", "name" to "approve", "arguments" to jo("action" to rest), "description" to rest))))
            word == "slow" && rest.toIntOrNull() != null -> slow(r, rest.toInt().coerceIn(0, 3600))
            word == "document" && body != null -> {
                val name = head.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('.').ifEmpty { "document" }.let { if ('.' in it) it else "$it.md" }
                val f = dataDir.resolve("artifacts").resolve(r.owner).resolve(r.conv).resolve(name)
                Files.createDirectories(f.parent)
                Files.writeString(f, body + "\n")
                did(r, "document", "saved [$name](/api/artifacts/${enc(r.conv)}/${enc(name)}) (${body.length + 1} chars)")
                false
            }
            word == "fail" -> { fail(r, "the stand-in was told to fail at clause ${r.next + 1}"); true }
            word == "park" -> { r.next++; park(r, rest.ifEmpty { "parked" }); true }
            else -> {
                val words = c.split(Regex("\\s+")).count { it.isNotEmpty() }
                did(r, "echo", "${r.model} heard $words word(s), ${c.length} char(s)" + (if (c.isEmpty()) "" else ": «$c»") +
                    (if (r.message.lines().size > 1) " (last of ${r.message.lines().size} lines)" else "") +
                    (if (r.images > 0) " with ${r.images} image(s)" else ""))
                false
            }
        }
    }

    /** A client-tools round of one call; a client that runs no tools gets a note instead. */
    private fun tools(r: Run, name: String, vararg args: Pair<String, Any?>): Boolean {
        if (!r.clientTools || r.machineTools?.contains(name) == false) { r.patch = null; did(r, name, "$name: this client does not run it"); return false }
        val rid = "req-" + uid()
        val call = jo("id" to "call-" + uid(), "name" to name, "arguments" to jo(*args))
        caps.sign(call, rid)
        return pause(r, "awaiting_client_tools", "pending_client_tools" to jo("request_id" to rid, "calls" to listOf(call),
            "cap_signing" to caps.signing, "approval_mode" to r.orgApproval))
    }

    private fun pause(r: Run, state: String, what: Pair<String, JsonObject>): Boolean {
        val res = result(r, what)
        synchronized(r) { r.pending = res; r.state = state; r.last = res }
        emit(r, "final", res)
        return true
    }

    private fun slow(r: Run, n: Int): Boolean {
        r.slowSince = System.currentTimeMillis()
        try {
            for (s in 1..n) {
                repeat(10) { if (closing || r.stop) return closing; Thread.sleep(100) }
                emit(r, "think", json("thinking… ${s}/${n} s"))
            }
        } finally { r.slowSince = 0 }
        did(r, "slow", "waited $n s")
        return false
    }

    /** Notes a clause's outcome (trace, steps, a think frame) and moves to the next clause. */
    private fun did(r: Run, kind: String, note: String) {
        val step = jo("thought" to note, "ms" to 1)
        synchronized(r) {
            r.notes.add(note); r.trace.add(step)
            r.steps.add(jo("step" to r.steps.size() + 1, "kind" to kind, "clause" to r.clauses.getOrNull(r.next), "result" to note))
            r.next++
        }
        emit(r, "think", step)
    }

    private fun park(r: Run, reason: String) {
        synchronized(r) { r.state = "interrupted"; r.reason = reason }
        r.steps.add(jo("step" to r.steps.size() + 1, "kind" to "park", "result" to reason))
        emit(r, "parked", jo("reason" to reason, "run_id" to r.id, "retry_after" to 1))
        log("run ${r.id} parked ($reason)")
    }

    private fun fail(r: Run, why: String) {
        val e = jo("error" to why, "error_id" to "err-" + uid())
        synchronized(r) { r.state = "failed"; r.stopReason = "error"; r.last = e; r.ended = System.currentTimeMillis() }
        r.steps.add(jo("step" to r.steps.size() + 1, "kind" to "fail", "result" to why))
        emit(r, "error", e)
        log("run ${r.id} failed: $why")
    }

    private fun finish(r: Run, why: String) {
        val taken = r.injects.map { it.asJsonObject }.filter { it.str("state") == "taken" }.map { "«${it.str("text")}»" }
        val answer = (if (why == "stopped") "Stopped. " else "") +
            r.notes.joinToString("\n").ifEmpty { "Nothing was done." } +
            (if (taken.isNotEmpty()) "\nFollow-ups: ${taken.joinToString(", ")}" else "")
        val res = result(r, "answer" to json(answer), "final_reasoning" to json("${r.model} followed ${r.notes.size} clause(s) of the last line."),
            "stop_reason" to json(why), "transcript" to json(if (r.transcript) "persisted" else null))
        // A continuation still on its way for a stopped run's pause gets this final.
        r.pending?.let { p -> listOf("pending_client_tools" to "request_id", "pending_approval" to "approval_id", "pending_question" to "request_id")
            .forEach { (k, f) -> p.obj(k).str(f)?.let { r.answered.add(it) } } }
        synchronized(r) { r.state = if (why == "stopped") "stopped" else "finished"; r.pending = null; r.stopReason = why; r.last = res; r.ended = System.currentTimeMillis() }
        answer.split(Regex("(?<=\\s)")).chunked(4).forEach { emit(r, "token", json(it.joinToString(""))) }
        emit(r, "final", res)
        log("run ${r.id} ended ($why)")
    }

    private fun result(r: Run, vararg extra: Pair<String, Any?>): JsonObject = synchronized(r) {
        val o = jo("run_id" to r.id, "assistant_turn_id" to r.assistantTurn, "trace" to r.trace.deepCopy(),
            "trace_cursor" to r.trace.size(), "announcements" to r.fresh, "model" to r.model)
        r.fresh = JsonArray()
        extra.forEach { (k, v) -> if (v != null && !json(v).isJsonNull) o.add(k, json(v)) }
        o
    }

    private fun takeInjects(r: Run) {
        val now = synchronized(r) { r.injects.map { it.asJsonObject }.filter { it.str("state") == "queued" }.onEach { it.addProperty("state", "taken") } }
        for (f in now) {
            val p = jo("id" to f.str("id"), "client_turn_id" to f.str("client_turn_id"), "text" to f.str("text"))
            if (r.listeners.isEmpty() || r.id in carried) synchronized(r) { r.fresh.add(jo("kind" to "followup", "payload" to p.deepCopy().also { it.addProperty("step", r.trace.size()) })) }
            emit(r, "followup", p)
        }
    }

    /** Calls of a round still awaited after a restart are handed out again, freshly signed. */
    private fun redeliver(r: Run) {
        val p = r.pending.obj("pending_client_tools") ?: return
        for (c in p.arr("calls") ?: JsonArray()) {
            val call = c.asJsonObject
            listOf("cap", "cap_sig", "cap_unsigned").forEach { call.remove(it) }
            call.addProperty("redelivery", true)
            caps.sign(call, p.str("request_id")!!)
        }
        p.addProperty("cap_signing", caps.signing)
        r.last = r.pending
        r.frames.add(jo("kind" to "notice", "data" to jo("message" to "the appliance restarted; the tools this run waits for are handed out again")))
        r.frames.add(jo("kind" to "final", "data" to r.pending))
    }

    private fun emit(r: Run, kind: String, data: com.google.gson.JsonElement) {
        val f = jo("kind" to kind, "data" to data)
        synchronized(r) { r.frames.add(f); r.listeners.forEach { it.offer(f) } }
        write(r)
    }

    private fun endRound(r: Run) {
        synchronized(r) { r.busy = false; r.listeners.forEach { it.offer(END) }; r.listeners.clear() }
        write(r)
    }

    private fun write(r: Run, force: Boolean = false) {
        if (closing && !force) return
        synchronized(r) {
            val tmp = runsDir.resolve(r.id + ".tmp")
            Files.writeString(tmp, gson.toJson(r))
            Files.move(tmp, runsDir.resolve(r.id + ".json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }

    companion object {
        private val END = JsonObject()
        private val TURN = Regex("^[A-Za-z0-9][A-Za-z0-9_.:\\-]{0,127}$")
        fun uid(): String = UUID.randomUUID().toString().replace("-", "").take(12)
        fun enc(s: String): String = java.net.URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
        private fun firstLine(s: String) = s.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(120) ?: ""

        /** "HEAD: BODY" split at the first ": " (else ":"); BODY null when there is none. */
        private fun colon(s: String): Pair<String, String?> {
            val i = s.indexOf(": ").takeIf { it >= 0 } ?: s.indexOf(':')
            return if (i <= 0) s to null else s.substring(0, i).trim() to s.substring(i + 1).trim()
        }

        /** A unified diff replacing [old] with [new] in the first line of [text] holding it, with 3 lines of context. */
        fun diff(path: String, text: String, old: String, new: String): String {
            val nl = text.endsWith("\n")
            val lines = (if (nl) text.dropLast(1) else text).split("\n")
            val at = lines.indexOfFirst { it.contains(old) }
            val from = maxOf(0, at - 3)
            val to = minOf(lines.size - 1, at + 3)
            val n = to - from + 1
            val sb = StringBuilder("--- a/$path\n+++ b/$path\n@@ -${from + 1},$n +${from + 1},$n @@\n")
            fun line(prefix: Char, s: String, i: Int) {
                sb.append(prefix).append(s).append('\n')
                if (i == lines.size - 1 && !nl) sb.append("\\ No newline at end of file\n")
            }
            for (i in from..to) {
                if (i == at) { line('-', lines[i], i); line('+', lines[i].replace(old, new), i) } else line(' ', lines[i], i)
            }
            return sb.toString()
        }
    }
}
