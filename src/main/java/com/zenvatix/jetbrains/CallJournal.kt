/*
 * Keeps a JSONL journal of tool calls so a call handed back again after a restart is replayed,
 * refused or rerun instead of being blindly executed twice. Callers record intent before running a
 * call and done after it, and answerFor then checks those rows before the next run of the same
 * call id. Every row carries a scope, request id, call id and a SHA-256 key over tool and
 * arguments, and all three of scope, call id and key must agree for a row to count. All access to
 * the in-memory list and the file goes through one lock. The file only grows by appended lines,
 * and it is rewritten in compacted form when it is loaded with bad or expired rows or when the
 * list passes its cap.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * The local record of tool calls, kept as a JSONL file.
 *
 * Every executing call records **intent** before it runs and **outcome** after. For a call id,
 * [answerFor] answers from this machine's record, in order:
 *
 * 1. **outcome already recorded** — replay it;
 * 2. **intent recorded, no outcome** — a read-class call simply runs again (harmless); anything
 *    else is **not re-executed** and answered `OUTCOME UNKNOWN`;
 * 3. **redelivery and no record** — a non-read call is answered `NOT RUN AGAIN`;
 * 4. anything else — no answer; the call runs.
 *
 * Records are matched by scope, call id and a key over tool and arguments. Entries older than
 * [KEEP] are dropped, and at most [MAX_RECORDS] are kept.
 */
class CallJournal(path: String?, now: (() -> Instant)? = null) {
  private val gate = Any()
  /**
   * A path string that cannot be parsed leaves this null, and the journal then lives only in
   * memory.
   */
  private val path: Path? = path?.let { runCatching { Path.of(it) }.getOrNull() }
  private val now: () -> Instant = now ?: { Instant.now() }
  /**
   * Rows are held oldest first, because append adds at the end and prune and readFile drop from
   * the front.
   */
  private var records = mutableListOf<JsonObject>()

  init {
    this.path?.let {
      try {
        it.parent?.let { parent -> Files.createDirectories(parent) }
        val (kept, dropped) = readFile()
        records = kept
        // Loading drops bad rows only from memory, so the file is compacted here to keep them from
        // being read again on the next start.
        if (dropped) rewrite()
      } catch (_: Exception) {
        // A broken journal degrades to no deduplication — never to a dead plugin.
      }
    }
  }

  constructor(path: Path, now: (() -> Instant)? = null): this(path.toString(), now)

  /**
   * Returns null when the call should simply run, and otherwise returns a ready answer with its
   * JournalSource.
   */
  internal fun answerFor(scope: String?, requestId: String?, callId: String?, tool: String?, args: JsonObject?, redelivery: Boolean): JournalAnswer? {
    if (callId.isNullOrEmpty()) return null
    val key = callKey(tool, args)
    // A null tool counts as the empty name, which is not a read.
    val read = (tool ?: "") in READS
    synchronized(gate) {
      // Pruning first means an expired row can never answer a call.
      prune()
      val mine = records.filter { str(it, "scope") == (scope ?: "") && str(it, "call") == callId && str(it, "key") == key }
      // Records under the same request are looked at first; records of the same call
      // under another request still count.
      val byRequest = mine.filter { str(it, "rq") == (requestId ?: "") }
      // The request's own rows are tried first: if they hold only an intent, the Intent answer is
      // returned even when a done row for the same call exists under another request.
      for (pool in listOf(byRequest, mine)) {
        // The latest done row wins when the same call finished more than once.
        val done = pool.lastOrNull { str(it, "t") == "done" }
        if (done != null) {
          val res = done.get("result") as? JsonObject
          return JournalAnswer().apply {
            // A done row without a result object still counts as finished but is answered as an
            // unknown outcome.
            result = if (res != null) ToolResult(str(res, "observation") ?: "", bool(res, "success") ?: false)
            else ToolResult(UNKNOWN_OBSERVATION, false)
            from = JournalSource.Done
          }
        }
        if (pool.isNotEmpty()) {
          // For reads, a bare intent means null right away, even on a redelivery.
          return if (read) null // harmless on the first try and on this one — run it again
          else JournalAnswer().apply {
            result = ToolResult(UNKNOWN_OBSERVATION, false)
            from = JournalSource.Intent
          }
        }
      }
    }
    // No record of this call: a non-read redelivery is not run again.
    if (redelivery && !read) {
      return JournalAnswer().apply {
        result = ToolResult(NO_RECORD_OBSERVATION, false)
        from = JournalSource.NoRecord
      }
    }
    return null
  }

  fun intent(scope: String?, requestId: String?, callId: String?, tool: String?, args: JsonObject?) {
    append(record("intent", scope, requestId, callId, tool, args))
  }

  fun done(scope: String?, requestId: String?, callId: String?, tool: String?, args: JsonObject?, result: ToolResult?) {
    // For example, a 70,000-character observation is stored as its first 64,000 characters plus
    // the marker line.
    var obs = result?.observation ?: ""
    if (obs.length > MAX_OBSERVATION) obs = obs.substring(0, MAX_OBSERVATION) + "\n…[truncated in the local record]"
    val r = record("done", scope, requestId, callId, tool, args)
    // A null result is stored as a failure with an empty observation.
    r.add("result", jobj("observation" to obs, "success" to (result != null && result.success)))
    append(r)
  }

  /**
   * The key is stored instead of the arguments, so matching never needs the arguments again.
   */
  private fun record(t: String, scope: String?, requestId: String?, callId: String?, tool: String?, args: JsonObject?) = jobj(
    "t" to t, "at" to now().toEpochMilli(), "scope" to (scope ?: ""),
    "rq" to (requestId ?: ""), "call" to (callId ?: ""), "tool" to (tool ?: ""),
    "key" to callKey(tool, args),
  )

  private fun append(r: JsonObject) {
    synchronized(gate) {
      records.add(r)
      path?.let {
        try {
          val line = (Json.stringify(r) + "\n").toByteArray(StandardCharsets.UTF_8)
          // The loop writes the whole line, and force(true) flushes it to disk before the call
          // runs or its outcome is reported.
          FileChannel.open(it, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND).use { ch ->
            val buf = ByteBuffer.wrap(line)
            while (buf.hasRemaining()) ch.write(buf)
            ch.force(true)
          }
        } catch (_: Exception) {
          // In-memory records still answer redeliveries for this session.
        }
      }
      // Past 4,000 rows the list is pruned and the file rebuilt, so both stay bounded.
      if (records.size > MAX_RECORDS) { prune(); rewrite() }
    }
  }

  /**
   * A row written 30 minutes ago gives 1,800,000 ms, below the 3,600,000 ms limit, and is kept; a
   * row without a usable integer "at" is never fresh.
   */
  private fun fresh(r: JsonObject) = integer(r.get("at"))?.let { now().toEpochMilli() - it < KEEP.toMillis() } ?: false

  private fun prune() {
    records = records.filter(::fresh).toMutableList()
    // Keeps the newest rows: with 4,003 fresh rows the first 3 are dropped.
    if (records.size > MAX_RECORDS) records = records.drop(records.size - MAX_RECORDS).toMutableList()
  }

  private fun readFile(): Pair<MutableList<JsonObject>, Boolean> {
    var dropped = false
    var kept = mutableListOf<JsonObject>()
    if (path == null || !Files.exists(path)) return kept to dropped
    for (line in String(Files.readAllBytes(path), StandardCharsets.UTF_8).split('\n')) {
      if (line.isBlank()) continue
      val r = Json.parseObject(line)
      // Rows that don't parse, have an unknown type, lack call or scope, or have expired are dropped.
      val t = r?.let { str(it, "t") }
      // A row with an empty scope string still passes; only a missing or non-string scope is
      // rejected.
      if (r == null || (t != "intent" && t != "done") || str(r, "call") == null || str(r, "scope") == null || !fresh(r)) { dropped = true; continue }
      kept.add(r)
    }
    // The second value tells init whether the file needs rewriting.
    if (kept.size > MAX_RECORDS) { kept = kept.drop(kept.size - MAX_RECORDS).toMutableList(); dropped = true }
    return kept to dropped
  }

  private fun rewrite() {
    val target = path ?: return
    try {
      // The compacted content comes from the file, filtered again, not from the in-memory list.
      val keep = readFile().first
      // The random suffix puts the temporary file beside the target with a name no other writer
      // will pick.
      val tmp = Path.of(target.toString() + "." + UUID.randomUUID().toString().replace("-", "") + ".tmp")
      Files.write(tmp, keep.joinToString("") { Json.stringify(it) + "\n" }.toByteArray(StandardCharsets.UTF_8))
      try {
        // An atomic move means a reader sees either the old or the new file, never a half-written
        // one; the plain move is used only where the file system cannot do that.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      } catch (_: AtomicMoveNotSupportedException) {
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
      }
    } catch (_: Exception) {
      // The in-memory copy stays correct for this session; compaction is best-effort.
    }
  }

  companion object {
    const val FILE_NAME = "call-journal.jsonl"

    private const val MAX_RECORDS = 4000
    private const val MAX_OBSERVATION = 64000
    val KEEP: Duration = Duration.ofHours(1)
    /**
     * Only these tools may be rerun after an unknown outcome or a redelivery.
     */
    val READS: Set<String> = hashSetOf("read_file", "list_dir", "search_files", "find_files", "git_status", "git_diff", "git_log")

    const val UNKNOWN_OBSERVATION = "OUTCOME UNKNOWN — this machine started this call and has no record of how it ended; check its effect before repeating it"

    const val NO_RECORD_OBSERVATION = "NOT RUN AGAIN — the appliance handed this call back after a restart, and this machine has no record of running it (its record is kept for an hour). It may have run: check its effect before asking for it again"

    /**
     * Canonical SHA-256 over (tool, arguments), as lowercase hex: keys sorted recursively so
     * key order can't defeat matching.
     */
    fun callKey(tool: String?, args: JsonObject?): String {
      // Missing arguments hash the same as an empty object.
      val body = Json.stringify(canonical(args ?: JsonObject()))
      // The newline keeps the tool name from running into the argument text.
      val h = MessageDigest.getInstance("SHA-256").digest(((tool ?: "") + "\n" + body).toByteArray(StandardCharsets.UTF_8))
      val sb = StringBuilder(h.size * 2)
      for (b in h) {
        // Masking undoes sign extension: byte -1 becomes 255 and is written "ff", and byte 10 is
        // written "0a", so the digest always gives 64 characters.
        val v = b.toInt() and 0xff
        sb.append(Character.forDigit(v ushr 4, 16)).append(Character.forDigit(v and 0xf, 16))
      }
      return sb.toString()
    }

    /**
     * Object keys are sorted at every depth, but array order is kept because it carries meaning.
     */
    private fun canonical(t: JsonElement?): JsonElement = when (t) {
      is JsonObject -> JsonObject().also { c -> t.keySet().sorted().forEach { c.add(it, canonical(t[it])) } }
      is JsonArray -> JsonArray().also { a -> t.forEach { a.add(canonical(it)) } }
      else -> t?.deepCopy() ?: JsonNull.INSTANCE
    }

    /**
     * Non-string values, such as a number under "call", read as null.
     */
    private fun str(o: JsonObject?, k: String) = o?.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
    /**
     * Only whole numbers that fit in a Long are accepted; Float, Double and BigDecimal give null
     * even for 5.0, and any other Number is judged by its text, which must have no point or
     * exponent.
     */
    private fun integer(t: JsonElement?): Long? {
      if (t == null || !t.isJsonPrimitive || !t.asJsonPrimitive.isNumber) return null
      val n = t.asJsonPrimitive.asNumber
      return when (n) {
        is Byte, is Short, is Int, is Long -> n.toLong()
        is Float, is Double, is BigDecimal -> null
        else -> n.toString().takeIf { !it.contains('.') && !it.contains('e') && !it.contains('E') }?.let {
          try { BigInteger(it).longValueExact() } catch (_: Exception) { null }
        }
      }
    }
  }
}
