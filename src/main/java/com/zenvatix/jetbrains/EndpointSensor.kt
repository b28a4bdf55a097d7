/*
 * Takes one snapshot of the machine's established TCP connections, keeps those whose peer belongs
 * to a listed AI-provider domain, and packages them with a machine identity into a JSON report.
 * scan drives the flow: it resolves each provider host into a map keyed by addrKey, pulls rows
 * from netstat on Windows or ss/lsof elsewhere, matches peers against that map, and tallies local
 * addresses. Every external command goes through run and the replaceable runner with a 15-second
 * bound. Identity is resolved lazily, cached in fields guarded by the object's monitor, and kept
 * until resetIdentity clears it. Any failure collapses to null or an empty string.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** ZenvaTix IDE-endpoint identity + AI-flow sensor for the JetBrains client:
 *  plain device fingerprint, totally best-effort, no resident process of its
 *  own. Reports established TCP connections to known AI providers.
 *
 *  One-shot, failure-silent: a broken sensor must never affect the IDE, so
 *  everything is wrapped and returns null/"" on any error or timeout. No
 *  process-killing path: no /IM, /T or /F anywhere.
 *
 *  Runs Windows (netstat -noab + tasklist) and Linux/macOS (ss -tnp, with
 *  lsof -iTCP -sTCP:ESTABLISHED as fallback). Detection is host resolution
 *  of the provider names intersected with connection peers, plus a
 *  host-substring fallback. */
object EndpointSensor {

    // host substring -> provider name.
    private val PROVIDERS: Map<String, String> = linkedMapOf(
        "openai.com" to "OpenAI",
        "anthropic.com" to "Anthropic",
        "claude.ai" to "Anthropic",
        "googleapis.com" to "Google",
        "mistral.ai" to "Mistral",
        "cohere" to "Cohere",
        "groq.com" to "Groq",
        "deepseek.com" to "DeepSeek",
        "x.ai" to "xAI",
        "together.xyz" to "Together",
        "openrouter.ai" to "OpenRouter",
        "perplexity.ai" to "Perplexity",
        "huggingface.co" to "HuggingFace",
    )

    /** One connection row as parsed out of the platform table dump. */
    class NetRow(
        var local: String = "",
        var peer: String = "",
        var pid: String = "",
        var image: String = "",
    )

    // Established TCP row: local address, remote address, remote port, pid (Windows netstat -noab).
    private val ROW_RX = Regex("^TCP\\s+(\\S+):\\d+\\s+(\\S+):(\\d+)\\s+ESTABLISHED\\s+(\\d+)$")

    // Platform seams: the system is detected once; process calls and host
    // resolution sit behind replaceable vars so the parse + decide logic can
    // run against captured OS output without shelling out.

    /** "windows" | "macos" | "linux". */
    @Volatile
    internal var system: String = detectSystem()

    /** Process launcher: command, arguments, timeout in ms -> stdout or null. */
    @Volatile
    internal var runner: (String, List<String>, Long) -> String? = ::runProcess

    /** Host name -> its address strings. */
    @Volatile
    internal var resolver: (String) -> List<String> = { h ->
        InetAddress.getAllByName(h).map { it.hostAddress }
    }

    /** Candidate unix machine-id files in read order. */
    @Volatile
    internal var machineIdFiles: List<String> = listOf("/etc/machine-id", "/var/lib/dbus/machine-id")

    private val SS_PAIR_RX =
        Regex("ESTAB\\s+\\d+\\s+\\d+\\s+(\\S+):\\d+\\s+(\\S+):\\d+")
    /**
     * Only the first process listed in users:((...)) is captured, so the other owners of a shared
     * socket are ignored.
     */
    private val SS_WHO_RX = Regex("users:\\(\\(\"([^\"]+)\",pid=(\\d+)")
    private val LSOF_RX = Regex("^(\\S+)\\s+(\\d+)\\s.*\\s(\\S+?):\\d+->(\\S+):\\d+")

    /**
     * Any os.name that matches neither test, other unixes included, is handled as "linux".
     */
    private fun detectSystem(): String {
        val os = (System.getProperty("os.name") ?: "").lowercase()
        return when {
            os.contains("win") -> "windows"
            os.contains("mac") || os.contains("darwin") -> "macos"
            else -> "linux"
        }
    }

    /** "[::1]" / "fe80::1%eth0" / "1.2.3.4" -> bare address. */
    internal fun bareAddr(a: String?): String {
        // Brackets are removed wherever they appear and the zone suffix is cut at '%', so
        // "fe80::1%eth0" becomes "fe80::1"; null gives "".
        var v = (a ?: "").replace("[", "").replace("]", "")
        val pct = v.indexOf('%')
        if (pct >= 0) v = v.substring(0, pct)
        return v
    }

    /** Canonical join key of an address: the bare string for IPv4 and the
     *  IPv4 form of an IPv4-mapped v6 address ("::ffff:1.2.3.4"), or the
     *  uncompressed group form for IPv6 so two spellings of one v6 address
     *  (:: vs full zeros, case) join identically. Both matching sides key on
     *  it: resolved provider addresses and connection peers. Unparseable v6
     *  stays verbatim. */
    internal fun addrKey(a: String?): String {
        val v = bareAddr(a)
        // No colon means IPv4 or a host name, which is returned unchanged.
        if (v.indexOf(':') < 0) return v
        return try {
            // Only hex digits, colons and dots are allowed through to getByName; any other
            // character returns the input verbatim.
            for (c in v) if (c !in '0'..'9' && c !in 'a'..'f' && c !in 'A'..'F'
                && c != ':' && c != '.') return v
            val b = InetAddress.getByName(v).address
            // An IPv4-mapped address comes back as its 4 IPv4 bytes.
            if (b.size == 4) InetAddress.getByAddress(b).hostAddress
            else if (b.size != 16) v
            else StringBuilder().apply {
                for (i in 0 until 8) {
                    if (i > 0) append(':')
                    // Each group joins two bytes big-endian and prints in lowercase hex with no
                    // leading zeros, so "2001:DB8::1" becomes "2001:db8:0:0:0:0:0:1".
                    append(((b[2 * i].toInt() and 0xFF) shl 8 or (b[2 * i + 1].toInt() and 0xFF)).toString(16))
                }
            }.toString()
        } catch (_: Throwable) {
            v
        }
    }

    // -----------------------------------------------------------------------
    // Windows netstat -noab parser: TCP rows + their bracketed owner name.
    // A row's [image] line follows it; any other TCP row breaks the chain.
    // Rows whose remote port or pid is 0 are dropped.
    // -----------------------------------------------------------------------
    internal fun parseNetstatRows(text: String?): List<NetRow> {
        val rows = ArrayList<NetRow>()
        // Index of the last added row that may still take an image line; -1 means none is waiting.
        var cur = -1
        for (raw in (text ?: "").split('\n')) {
            val line = raw.trim()
            if (line.startsWith("[") && line.endsWith("]")) {
                if (cur >= 0) rows[cur].image = if (line.length >= 2) line.substring(1, line.length - 1) else ""
                // Cleared so a second bracketed line cannot overwrite the image already set.
                cur = -1
                continue
            }
            // Lines that are neither TCP rows nor bracketed names are skipped without clearing
            // cur, so a row still gets the image that appears after such lines.
            val m = ROW_RX.find(line) ?: continue
            cur = -1
            // A remote port of 0 marks a listening socket and pid 0 a system-owned one. Either
            // case drops the row and leaves nothing waiting for an image.
            if (m.groupValues[4] == "0" || m.groupValues[3] == "0") continue
            // The image stays empty until a following bracketed line fills it in.
            rows.add(NetRow(bareAddr(m.groupValues[1]), bareAddr(m.groupValues[2]), m.groupValues[4], ""))
            cur = rows.size - 1
        }
        return rows
    }

    /** One `ss -tnp` ESTAB row -> NetRow, or null when not an established row
     *  with both ends. Process info is best-effort. */
    internal fun parseSsRow(line: String?): NetRow? {
        val s = line ?: ""
        val pair = SS_PAIR_RX.find(s) ?: return null
        // When ss cannot see the owner, the users field is missing and the row gets pid "" and
        // image "?".
        val who = SS_WHO_RX.find(s)
        return NetRow(
            bareAddr(pair.groupValues[1]), bareAddr(pair.groupValues[2]),
            who?.groupValues?.get(2) ?: "", who?.groupValues?.get(1) ?: "?"
        )
    }

    /** One `lsof -iTCP -sTCP:ESTABLISHED -nP` row -> NetRow, or null. */
    internal fun parseLsofRow(line: String?): NetRow? {
        val s = line ?: ""
        val m = LSOF_RX.find(s) ?: return null
        // Groups are reordered into NetRow's order: group 3 is local, group 4 is the peer, group 2
        // is the pid and group 1 is the command.
        return NetRow(bareAddr(m.groupValues[3]), bareAddr(m.groupValues[4]), m.groupValues[2], m.groupValues[1])
    }

    /**
     * null means not yet resolved. Both fields are written only under the object's monitor, in
     * resolveIdentity and resetIdentity.
     */
    private var storedMachineId: String? = null
    private var storedStrong = false

    private val REG_GUID_RX = Regex("MachineGuid\\s+REG_SZ\\s+([0-9A-Fa-f-]{8,})")
    private val IOREG_UUID_RX = Regex("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"")
    private val TASKLIST_RX = Regex("^\"([^\"]+)\",\"(\\d+)\"")

    /** The machine id: the OS install UUID when obtainable, else the local
     *  hostname. Lowercase, resolved once. */
    internal fun machineId(): String {
        // The first call may launch reg or ioreg plus hostname, each bounded by run's timeout.
        resolveIdentity()
        return storedMachineId ?: ""
    }

    /** True iff the id came from the OS install UUID (survives hostname
     *  changes); false = hostname fallback. */
    internal fun machineIdStrong(): Boolean {
        resolveIdentity()
        return storedStrong
    }

    /** Drop the cached identity so the next [machineId] read re-resolves. */
    @Synchronized
    internal fun resetIdentity() {
        storedMachineId = null
        storedStrong = false
    }

    @Synchronized
    private fun resolveIdentity() {
        // Once set, even to "", the cached value is kept until resetIdentity runs.
        if (storedMachineId != null) return
        try {
            val u = osInstallUuid()
            if (u.isNotBlank()) {
                storedMachineId = u.trim().lowercase()
                storedStrong = true
                return
            }
        } catch (_: Throwable) {
        }
        // If every hostname source is empty, the id becomes "" and is still treated as resolved.
        storedMachineId = hostName().lowercase()
        storedStrong = false
    }

    private fun osInstallUuid(): String {
        if (system == "windows") {
            // The /reg:64 registry view is tried first, then the default view; the first output
            // that matches REG_GUID_RX wins.
            for (args in listOf(
                listOf("query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid", "/reg:64"),
                listOf("query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
            )) {
                // A failed command gives null, searched as "", so the loop moves on to the next
                // candidate.
                val m = REG_GUID_RX.find(run("reg", args) ?: "")
                if (m != null) return m.groupValues[1]
            }
            return ""
        }
        if (system == "macos") {
            // The pattern picks the quoted value of "IOPlatformUUID" from the ioreg device
            // listing.
            val m = IOREG_UUID_RX.find(run("ioreg", listOf("-rd1", "-c", "IOPlatformExpertDevice")) ?: "")
            return m?.groupValues?.get(1) ?: ""
        }
        // Files are tried in list order; an unreadable or blank file is skipped and the first
        // non-empty one wins.
        for (f in machineIdFiles) {
            try {
                val v = String(Files.readAllBytes(Path.of(f)), Charsets.UTF_8).trim()
                if (v.isNotEmpty()) return v
            } catch (_: Throwable) {
            }
        }
        return ""
    }

    /** The hostname as reported by the `hostname` command, else the
     *  COMPUTERNAME/HOSTNAME env vars, finally InetAddress. */
    internal fun hostName(): String {
        // The command goes through run, so a missing binary or a timeout gives "" and the next
        // source is tried.
        val asked = (run("hostname", emptyList()) ?: "").trim()
        if (asked.isNotEmpty()) return asked
        for (v in listOf("COMPUTERNAME", "HOSTNAME")) {
            // getenv is wrapped because it can throw a SecurityException.
            val h = runCatching { System.getenv(v) }.getOrNull()
            if (!h.isNullOrBlank()) return h.trim()
        }
        return runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: ""
    }

    /** Best-effort non-loopback IPv4 of this machine. */
    internal fun localIp(): String {
        try {
            // A null enumeration returns "" at once. Otherwise the first IPv4 address on the first
            // up, non-loopback interface wins, in enumeration order.
            for (ni in NetworkInterface.getNetworkInterfaces() ?: return "") {
                if (!ni.isUp || ni.isLoopback) continue
                for (a in ni.inetAddresses) {
                    if (a is Inet4Address) return a.hostAddress
                }
            }
        } catch (_: Throwable) {
        }
        return ""
    }

    /** Host-substring -> provider classifier, the fallback for peers the
     *  address map missed. */
    private fun providerFor(remote: String?): String? {
        // The key is matched anywhere in the lowercased peer. The map's insertion order decides
        // the winner when several keys match.
        val r = (remote ?: "").lowercase()
        for ((k, v) in PROVIDERS) if (r.contains(k)) return v
        return null
    }

    /** One read-only sweep of the platform's connection table: every
     *  connection to a known AI-provider peer, those of this JVM marked
     *  sanctioned. Returns null when nothing qualifies or anything throws.
     *  Method per platform: windows -> netstat -noab + tasklist, otherwise
     *  ss -tnp (lsof fallback). All process calls are bounded (15 s
     *  deadline) and never pass a kill flag. */
    internal fun scan(client: String = "jetbrains"): JsonObject? {
        try {
            // Both the bare host and its "api." form are resolved. When two providers share an
            // address, the one resolved later overwrites the earlier entry.
            val providerByAddr = HashMap<String, String>() // addrKey(address) -> provider
            for ((h, p) in PROVIDERS) {
                for (name in listOf(h, "api.$h")) {
                    // A name that fails to resolve is skipped and does not stop the loop.
                    try { for (a in resolver(name)) providerByAddr[addrKey(a)] = p } catch (_: Throwable) {}
                }
            }

            val win = system == "windows"
            val rows = if (win) netstatRows() else unixRows()
            // Returns before any pid or process-name work when the table is empty.
            if (rows.isEmpty()) return null

            var own = 0L
            // If the pid cannot be read, own stays 0 and no connection is marked sanctioned.
            try { own = ProcessHandle.current().pid() } catch (_: Throwable) {}
            // Lazy: tasklist only runs when a surviving row needs a process name.
            val names by lazy { pidNames() }

            val conns = JsonArray()
            val localTally = LinkedHashMap<String, Int>() // local-ip frequency
            for (r in rows) {
                // An exact address match is tried first, then the substring match. Rows matching
                // neither are skipped and never reach the tally.
                val prov = providerByAddr[addrKey(r.peer)] ?: providerFor(r.peer) ?: continue
                val pid = r.pid.toLongOrNull() ?: 0L
                // Loopback locals (127.x and ::1) are excluded so they cannot win the local_ip
                // choice.
                if (r.local.isNotEmpty() && !r.local.startsWith("127.") && r.local != "::1")
                    localTally[r.local] = (localTally[r.local] ?: 0) + 1
                conns.add(jobj(
                    "process" to (if (r.image.isNotEmpty()) r.image else if (win) nameOfPid(pid, names) else "?"),
                    "pid" to r.pid,
                    "provider" to prov,
                    "peer" to r.peer,
                    "sanctioned" to (own != 0L && pid == own),
                ))
            }
            // Rows existed but none reached a provider, so no report is produced.
            if (conns.size() == 0) return null
            var mostUsedLocal = ""
            for ((k, v) in localTally) if (mostUsedLocal.isEmpty() || v > (localTally[mostUsedLocal] ?: 0)) mostUsedLocal = k
            // Identity and hostname are looked up only once a report is certain to be returned.
            return jobj(
                "machine_id" to machineId(),
                "machine_id_strong" to machineIdStrong(),
                "hostname" to hostName(),
                "client" to client,
                "local_ip" to (if (mostUsedLocal.isNotEmpty()) mostUsedLocal else localIp()),
                "connections" to conns,
            )
        } catch (_: Throwable) {
            return null
        }
    }

    // ---- connection sources ----

    /** Windows: netstat -noab rows. */
    private fun netstatRows(): List<NetRow> {
        // Fall back to -no (pid only, no image) when -noab yields no rows.
        var rows = parseNetstatRows(run("netstat", listOf("-noab")))
        // Rows from -no carry no image, which later sends scan to tasklist for process names.
        if (rows.isEmpty()) rows = parseNetstatRows(run("netstat", listOf("-no")))
        return rows
    }

    /** Linux/macOS/other-unix: ss first, lsof fallback where ss fails. */
    private fun unixRows(): List<NetRow> {
        val rows = ArrayList<NetRow>()
        var viaSs = true
        // The outer run { } is Kotlin's scope function, which switches to lsof only when ss yields
        // null. A successful but empty ss output stays on the ss path. If both commands give null,
        // an empty list is returned.
        val text = run("ss", listOf("-tnp")) ?: run { viaSs = false; run("lsof", listOf("-nP", "-iTCP", "-sTCP:ESTABLISHED")) }
            ?: return rows
        // The parser must match the command that produced the text, because the two row formats
        // differ.
        val parse: (String?) -> NetRow? = if (viaSs) ::parseSsRow else ::parseLsofRow
        for (line in text.split('\n')) {
            // Lines that do not parse, such as headers or non-established rows, are dropped.
            rows.add(parse(line) ?: continue)
        }
        return rows
    }

    /** pid -> image name from the tasklist map; "?" when unknown. */
    private fun nameOfPid(pid: Long, names: Map<String, String>): String {
        // A pid of 0 or below, the value scan uses for a missing or non-numeric pid, never hits
        // the map.
        if (pid <= 0) return "?"
        return try { names[pid.toString()] ?: "?" } catch (_: Throwable) { "?" }
    }

    /** Windows pid -> image name (tasklist /fo csv /nh). */
    private fun pidNames(): Map<String, String> {
        val m = HashMap<String, String>()
        try {
            // Each csv line starts with "image","pid". The map is keyed by the pid string so it
            // matches NetRow.pid directly.
            val t = run("tasklist", listOf("/fo", "csv", "/nh")) ?: return m
            for (line in t.split('\n')) {
                val cm = TASKLIST_RX.find(line.trim()) ?: continue
                m[cm.groupValues[2]] = cm.groupValues[1]
            }
        } catch (_: Throwable) {
        }
        return m
    }

    /**
     * Every command gets a 15 000 ms limit, and anything a replaced runner throws becomes null.
     */
    private fun run(cmd: String, args: List<String>): String? {
        return try { runner(cmd, args, 15_000) } catch (_: Throwable) { null }
    }

    /** Output cap: bytes past it are still read, so the child never blocks
     *  on a full pipe, but are no longer accumulated. */
    private const val MAX_OUTPUT = 8 * 1024 * 1024

    /** Launch seam: stdout only (stderr discarded), bounded by timeoutMs
     *  (past it the process is force-destroyed and the partial output
     *  returned), null on any failure. One daemon thread drains stdout while
     *  the caller waits with a deadline. */
    internal fun runProcess(cmd: String, args: List<String>, timeoutMs: Long): String? {
        return try {
            // The command and arguments are passed as an argument list to ProcessBuilder, not
            // through a shell.
            val p = ProcessBuilder(listOf(cmd) + args)
                .also { it.redirectError(ProcessBuilder.Redirect.DISCARD) }.start()
            // Close the child's stdin up front so it never waits on input.
            try { p.outputStream.close() } catch (_: Throwable) {}
            // Filled by the reader thread and read here only after the join below.
            val out = ByteArrayOutputStream()
            val reader = Thread({
                try {
                    p.inputStream.use {
                        val buf = ByteArray(8192)
                        var n = it.read(buf)
                        while (n >= 0) {
                            // The size check comes before the write, so the kept output can pass
                            // MAX_OUTPUT by up to one 8192-byte buffer less one byte.
                            if (out.size() < MAX_OUTPUT) out.write(buf, 0, n) // cap accumulation, keep DRAINING
                            n = it.read(buf)
                        }
                    }
                } catch (_: Throwable) {
                }
            }, "ZenvaTix sensor")
            // A daemon thread cannot keep the JVM alive if the child's stream never closes.
            reader.isDaemon = true
            reader.start()
            val done = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!done) runCatching { p.destroyForcibly() }
            // Waits at most 2 s more for the drain; whatever was collected by then is used.
            reader.join(2_000)
            val text = String(out.toByteArray(), Charsets.UTF_8)
            // Short-circuiting means exitValue is called only after waitFor has reported that the
            // process exited.
            val failed = !done || p.exitValue() != 0
            // A zero exit with no output returns "", not null, which callers treat as a successful
            // run with no rows.
            if (failed && text.isEmpty()) null else text // a failed run still returns its partial output
        } catch (_: Throwable) {
            // A start failure, such as a missing binary, ends here as null.
            null
        }
    }
}
