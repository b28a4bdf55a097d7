/*
 * Helpers for a chat controller that sort failed runs into restart or park decisions, track extra
 * run ids, spot paused states, and turn artifact links into safe file names. They also read an
 * account id from a token payload, build per-account storage keys, and check that stored
 * conversation JSON has the expected shape before it is used. The helpers share no mutable state
 * except two volatile wait timings. Everything else is a lazily built client and precompiled
 * regexes, so callers can use them in any order.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.net.http.HttpClient
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.time.Instant
import java.util.Base64
import java.util.Locale

class ChatController {

    // How a failed run goes on: restart it, park it, or resume it.
    private class Trouble {
        var restart = false
        var parked: ParkedException? = null
        var since: Instant? = null
        var cause: String? = null
        var resume: String? = null
    }

    companion object {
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
         * Volatile so that a change made on one thread is seen by readers on other threads.
         */
        @Volatile
        internal var modelWaitFirstMs = 3000

        @Volatile
        internal var modelWaitEveryMs = 10000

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

        private fun isExpired(token: String): Boolean {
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
    }
}
