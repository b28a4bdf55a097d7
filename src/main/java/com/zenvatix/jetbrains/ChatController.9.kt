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
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 * Unicode-aware whitespace class, so any run of spaces, tabs or newlines in a title collapses to
 * one space.
 */
private val WHITESPACE_RUN = Regex("(?U)\\s+")

// One gate per store file for the whole JVM. The cross-process lock is an OS FileLock, which
// throws OverlappingFileLockException if the same process asks twice, so callers in this JVM
// share the gate and the OS lock is taken once.
private val STORE_GATES = ConcurrentHashMap<String, ReentrantLock>()

class ChatController(
  // Every preference is read through this callback, at the moment it is used, never copied.
  private val options: () -> ZenvaTixOptionsPage
) {
  @Volatile private var client: BackendClient
  @Volatile private var history: List<ConversationTurn> = emptyList()
  // persist reads convId and history together under this lock, so the id and the turns it saves
  // come from one moment.
  private val stateLock = Any()
  @Volatile private var convId: String = UUID.randomUUID().toString()
  // While null, convPath is null, so persist saves nothing and loadConversations returns an empty,
  // writable store.
  @Volatile private var storeKey: String? = null
  // A pending notice, taken and cleared by sayStoreLine. storeLineSaid is the last notice
  // delivered, which tellStore compares against.
  @Volatile private var storeLine: String? = null
  @Volatile private var storeLineSaid: String? = null
  private val storeLineLock = Any()
  // Set once a save-failure notice is posted. A successful save clears it.
  private val saveFailSaid = AtomicBoolean(false)
  private val renewalGate = Any()
  // The in-flight or last finished renewal, read and replaced only under renewalGate.
  private var renewal: CompletableFuture<Unit>? = null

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

  // What a store read found: the records, whether saving over the file is safe, and any trouble to tell.
  private class LoadedStore(val list: List<StoredConversation>, val writable: Boolean, val trouble: String?)

  private fun loadConversations(path: String? = null): LoadedStore {
    val convs = mutableListOf<StoredConversation>()
    val p = path ?: convPath ?: return LoadedStore(convs, true, null)
    /**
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
    /**
     * Written to a temp file and then moved, so the copy appears whole or not at all. If a racing
     * thread creates it first, the move fails and is swallowed, and the check below still finds
     * the copy.
     */
    try { if (!Files.exists(keptPath)) { Files.createDirectories(keptPath.parent); tmp = Paths.get("$kept.${UUID.randomUUID().toString().replace("-", "")}.tmp"); Files.write(tmp, src); Files.move(tmp, keptPath); tmp = null } } catch (e: Exception) {
    } finally { tmp?.let { try { Files.deleteIfExists(it) } catch (e: Exception) {} } }
    // Saving over the store is allowed only once the copy is in place.
    val n = if (lost < 0) "Your saved conversations" else if (lost == 1) "One saved conversation" else "$lost saved conversations"
    if (!Files.exists(keptPath)) return LoadedStore(convs, false, "$n could not be read, and a copy of the file could not be kept, so it is left as it is; this chat is saved once it can be.")
    val trouble = if (lost < 0) "Your saved conversations could not be read. The file is kept as it was, at $kept; chats from here on are saved as usual." else "$n could not be read and ${if (lost == 1) "is" else "are"} left out. The file is kept as it was, at $kept."
    /**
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
        c.token = tok
        firstAwait()
        // A failed refresh is swallowed, so ensureFreshToken still completes normally.
        val fresh = c.refresh(tok)
        // The rotate commits ONLY if the stored token is still the exact one read here.
        if (fresh.isNotEmpty() && TokenStore.get() == tok) { TokenStore.set(fresh); client.token = fresh }
      } catch (_: Exception) { /* keep using the existing token */ }
    }
  }

}
