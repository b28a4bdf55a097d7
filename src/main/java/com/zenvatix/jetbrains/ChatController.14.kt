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
package com.zenvatix.jetbrains

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.UUID

/**
 * Has no instance state; everything lives in the companion object, so every caller shares the same
 * preference lock and compiled patterns.
 */
internal class ChatController {

    companion object {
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
            val t = java.time.Instant.now()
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
                (json.long_("exp") ?: 0L) * 1000L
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
            return java.util.Base64.getDecoder().decode(b)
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
            if (!proc.waitFor(timeoutMs.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)) {
                try { proc.destroyForcibly() } catch (_: Exception) { /* best-effort */ }
                throw Exception("git timed out")
            }
            if (proc.exitValue() != 0) throw Exception("git exit ${proc.exitValue()}")
            return try {
                // The reader gets its own full timeout after exit, so one call can take close to
                // twice timeoutMs.
                reading.get(timeoutMs.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
            } catch (e: java.util.concurrent.ExecutionException) {
                throw Exception("git output could not be read", e.cause ?: e)
            } catch (e: java.util.concurrent.TimeoutException) {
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
            val p = Paths.get(getPrefPath())
            // A missing file, a read error, a parse failure or a null parse all give a new empty
            // object; callers hold PREF_LOCK.
            if (Files.isRegularFile(p)) Json.parseObject(readAllText(p)) ?: JsonObject() else JsonObject()
        } catch (_: Exception) { JsonObject() }

        private fun setPref(key: String, value: String?) {
            synchronized(PREF_LOCK) {
                // A null value is stored as an empty string and the directory is created before
                // writing; any failure drops the write without notice, and if the file could not
                // be parsed it is rewritten holding only this key.
                try { val o = loadPrefs(); o.addProperty(key, value ?: ""); Files.createDirectories(Paths.get(getStoreDir())); Files.write(Paths.get(getPrefPath()), Json.stringify(o).toByteArray(Charsets.UTF_8)) } catch (_: Exception) { /* best-effort */ }
            }
        }

        /** A stored value is textual (absent, JSON null or a primitive) rather than structural
         *  (array / object). */
        private fun storedShapeTextual(o: JsonObject, k: String): Boolean { val el = o.get(k); return el == null || el.isJsonNull || el.isJsonPrimitive }
    }

}
