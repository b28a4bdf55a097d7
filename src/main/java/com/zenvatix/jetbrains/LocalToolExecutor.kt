/*
 * Runs the agent's client-side tools on this machine, in the project folder: reading, listing,
 * finding and searching files, writing a file, applying a unified patch (through git apply),
 * running a shell command or the project's tests (through /bin/sh), and git status, diff, log and
 * commit (through git). A path outside the project is used only with consent, asked apart for
 * reading and writing. A command is stopped past its time bound and its output is capped; one
 * that uses sudo gets the administrator password through an askpass helper kept in a private
 * temporary folder, and the password's verdict is reported back.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs one round's client tools in [root]. A failure comes back as a [ToolResult] with success
 * false, never as an exception.
 */
class LocalToolExecutor(
    root: String,
    val baseUrl: String,
    /** Called now and then while a command runs. */
    private val beat: () -> Unit,
    /** Asks for the administrator password; null when none was given. */
    private val sudoPassword: () -> String?,
    /** Consent for a path outside [root]: (absolute path, writing). */
    private val pathApproved: (String, Boolean) -> Boolean,
    /** The sudo verdict on a password: accepted, refused, or null when it cannot be told. */
    private val sudoVerdict: (String, Boolean?) -> Unit,
    /** How long a command may run before it is stopped. */
    private val bound: Duration = Duration.ofMinutes(15),
) {
    private val root: Path = Path.of(root).toAbsolutePath().normalize()

    /** A call refused before it ran. */
    private class Denied(message: String) : Exception(message)

    /** A finished process: its capped output and exit code, null when it was stopped at the bound. */
    private class Ran(val out: String, val exit: Int?)

    /**
     * Runs tool [name]. [outsideApproved] lists paths outside the project the person already
     * approved for this call.
     */
    fun execute(name: String, args: JsonObject, outsideApproved: List<String>?): ToolResult = try {
        val approved = outsideApproved.orEmpty().map { resolve(it) }
        when (name) {
            "read_file" -> readFile(place(args, false, approved, true))
            "list_dir" -> listDir(place(args, false, approved))
            "find_files" -> findFiles(place(args, false, approved), need(args, "pattern", "query"))
            "search_files" -> searchFiles(place(args, false, approved), need(args, "query", "pattern"))
            "write_file" -> writeFile(place(args, true, approved, true), args.str("content") ?: throw IllegalArgumentException("content is required"))
            "apply_patch" -> applyPatch(need(args, "patch"), approved)
            "run_shell" -> shell(need(args, "command"))
            "run_tests" -> shell(args.str("command")?.takeIf { it.isNotBlank() } ?: testCommand()
                ?: throw IllegalArgumentException("no test command found in $root; give one as command"))
            "git_status" -> git(listOf("status", "--short", "--branch"))
            "git_diff" -> git(listOf("diff") + (if (args.bool("staged", false)) listOf("--cached") else emptyList()) +
                (args.str("path")?.takeIf { it.isNotBlank() }?.let { listOf("--", place(args, false, approved).toString()) } ?: emptyList()))
            "git_log" -> git(listOf("log", "--oneline", "-n", args.int("limit", 20).coerceIn(1, 200).toString()))
            "git_commit" -> gitCommit(need(args, "message"), args.get("add_all").let { !(it != null && it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && !it.asBoolean) })
            else -> ToolResult("unknown tool: $name", false)
        }
    } catch (e: Denied) {
        ToolResult("DENIED: ${e.message}", false)
    } catch (e: Exception) {
        if (e is InterruptedException) Thread.currentThread().interrupt()
        ToolResult("ERROR: $name failed: ${e.message ?: e.javaClass.simpleName}", false)
    }

    private fun resolve(p: String): Path = root.resolve(p).toAbsolutePath().normalize()

    /** The path as shown: relative to the project inside it, absolute outside. */
    private fun show(p: Path): String = if (p.startsWith(root)) root.relativize(p).toString().ifEmpty { "." } else p.toString()

    private fun need(args: JsonObject, vararg keys: String): String =
        keys.firstNotNullOfOrNull { k -> args.str(k)?.takeIf { it.isNotBlank() } } ?: throw IllegalArgumentException("${keys[0]} is required")

    /** The call's `path` (the project folder when absent), checked for consent. */
    private fun place(args: JsonObject, writing: Boolean, approved: List<Path>, required: Boolean = false): Path {
        val raw = args.str("path")?.takeIf { it.isNotBlank() } ?: if (required) throw IllegalArgumentException("path is required") else "."
        return resolve(raw).also { allow(it, writing, approved) }
    }

    /** Inside the project, approved on the card, or consented now; otherwise [Denied]. */
    private fun allow(p: Path, writing: Boolean, approved: List<Path>) {
        if (p.startsWith(root) || approved.any { p.startsWith(it) } || pathApproved(p.toString(), writing)) return
        throw Denied("$p is outside the project ($root) and was not approved for ${if (writing) "writing" else "reading"}")
    }

    private fun readFile(p: Path): ToolResult {
        if (!Files.isRegularFile(p)) return ToolResult("not a file: ${show(p)}", false)
        val size = Files.size(p)
        val bytes = Files.newInputStream(p).use { it.readNBytes(MAX_OUTPUT) }
        if (binary(bytes)) return ToolResult("(binary file, $size bytes)", true)
        val text = String(bytes, StandardCharsets.UTF_8)
        return ToolResult(if (size > bytes.size) "$text\n…[cut: first ${bytes.size} of $size bytes]" else text, true)
    }

    /** A NUL among the first 8000 bytes marks a binary file. */
    private fun binary(bytes: ByteArray) = (0 until minOf(bytes.size, 8000)).any { bytes[it] == 0.toByte() }

    private fun listDir(d: Path): ToolResult {
        if (!Files.isDirectory(d)) return ToolResult("not a folder: ${show(d)}", false)
        val entries = Files.list(d).use { it.toList() }.sortedWith(FileNameComparator())
        val lines = entries.take(MAX_HITS).map { it.fileName.toString() + if (Files.isDirectory(it)) "/" else "" }
        return ToolResult(lines.joinToString("\n").ifEmpty { "(empty)" } + more(entries.size), true)
    }

    /** Files whose name or project path matches [pattern] (a glob, or a part of the name), closest first. */
    private fun findFiles(base: Path, pattern: String): ToolResult {
        val glob = pattern.any { it in "*?[{" }
        val matcher = if (glob) FileSystems.getDefault().getPathMatcher("glob:$pattern") else null
        val hits = files(base).mapNotNull { f ->
            val name = f.fileName.toString()
            val score = when {
                matcher != null -> if (matcher.matches(base.relativize(f))) 1.0 else if (matcher.matches(f.fileName)) 0.9 else null
                name.equals(pattern, true) -> 1.0
                name.contains(pattern, true) -> 0.5 + 0.4 * pattern.length / name.length
                base.relativize(f).toString().contains(pattern, true) -> 0.3
                else -> null
            }
            score?.let { f to it }
        }.sortedWith(ClosestByScoreComparator())
        if (hits.isEmpty()) return ToolResult("no files match $pattern", true)
        return ToolResult(hits.take(MAX_HITS).joinToString("\n") { show(it.first) } + more(hits.size), true)
    }

    /** Lines holding [query] as plain text, as path:line: text. */
    private fun searchFiles(base: Path, query: String): ToolResult {
        val hits = ArrayList<String>()
        var total = 0
        for (f in files(base)) {
            if (Files.size(f) > MAX_SEARCHED) continue
            val bytes = try { Files.readAllBytes(f) } catch (_: IOException) { continue }
            if (binary(bytes)) continue
            String(bytes, StandardCharsets.UTF_8).lineSequence().forEachIndexed { i, line ->
                if (line.contains(query)) { total++; if (hits.size < MAX_HITS) hits.add("${show(f)}:${i + 1}: ${line.trim().take(300)}") }
            }
        }
        if (hits.isEmpty()) return ToolResult("no matches for $query", true)
        return ToolResult(hits.joinToString("\n") + more(total), true)
    }

    private fun more(n: Int) = if (n > MAX_HITS) "\n…(${n - MAX_HITS} more)" else ""

    /** Regular files under [base] in path order, or [base] itself when it is a file; .git and node_modules are skipped. */
    private fun files(base: Path): List<Path> {
        if (Files.isRegularFile(base)) return listOf(base)
        if (!Files.isDirectory(base)) throw IOException("not found: ${show(base)}")
        val out = ArrayList<Path>()
        Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes) =
                if (dir != base && dir.fileName.toString() in SKIPPED) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile) out.add(file)
                return if (out.size < MAX_FILES) FileVisitResult.CONTINUE else FileVisitResult.TERMINATE
            }
            override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
        })
        return out.sorted()
    }

    private fun writeFile(p: Path, content: String): ToolResult {
        val existed = Files.exists(p)
        p.parent?.let { Files.createDirectories(it) }
        val bytes = content.toByteArray(StandardCharsets.UTF_8)
        Files.write(p, bytes)
        return ToolResult("${if (existed) "wrote" else "created"} ${show(p)} (${bytes.size} bytes)", true)
    }

    /**
     * Applies a unified diff with `git apply` in the project folder. The files its headers name
     * (after the a/ b/ prefix) are checked for consent; those outside need --unsafe-paths.
     */
    private fun applyPatch(patch: String, approved: List<Path>): ToolResult {
        val targets = patch.lines().zipWithNext().filter { (a, b) -> a.startsWith("--- ") && b.startsWith("+++ ") }
            .flatMap { it.toList() }.map { it.substring(4).substringBefore('\t').trim() }.filter { it != "/dev/null" }
            .map { resolve(it.substringAfter('/')) }.toSet()
        targets.forEach { allow(it, true, approved) }
        val unsafe = if (targets.all { it.startsWith(root) }) emptyList() else listOf("--unsafe-paths")
        // The ceiling keeps git from taking a repository above the project folder as the work
        // area, so the patch's paths are read from the project folder.
        val env = root.parent?.let { mapOf("GIT_CEILING_DIRECTORIES" to it.toString()) } ?: emptyMap()
        val r = run(listOf("git", "apply", "-v") + unsafe + "-", root, patch, env)
        return ToolResult(r.out.ifBlank { "(no output)" } + if (r.exit == 0) "" else "\n[git apply failed]", r.exit == 0)
    }

    private fun git(args: List<String>): ToolResult {
        val r = run(listOf("git") + args, root)
        return if (r.exit == 0) ToolResult(r.out.ifBlank { "(nothing)" }, true) else ToolResult(r.out + "\n[git ${args[0]} failed]", false)
    }

    private fun gitCommit(message: String, addAll: Boolean): ToolResult {
        if (addAll) git(listOf("add", "-A")).let { if (!it.success) return it }
        return git(listOf("commit", "-m", message))
    }

    /** The project's test command, from the build file found in its folder. */
    private fun testCommand(): String? = TEST_COMMANDS.firstOrNull { Files.exists(root.resolve(it.first)) }?.second

    /**
     * Runs [command] with /bin/sh in the project folder. With sudo in it, `sudo` is made to ask an
     * askpass helper that answers the password, and the verdict is told from sudo's own words.
     */
    private fun shell(command: String): ToolResult {
        if (!SUDO.containsMatchIn(command)) return report(run(listOf("/bin/sh", "-c", command), root))
        val pw = sudoPassword() ?: return ToolResult("NOT RUN: the command uses sudo and no administrator password was given", false)
        val dir = Files.createTempDirectory("zenvatix-askpass", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
        try {
            val askpass = dir.resolve("askpass")
            Files.writeString(askpass, "#!/bin/sh\n: > \"\$(dirname \"\$0\")/asked\"\nprintf '%s\\n' '${pw.replace("'", "'\\''")}'\n")
            askpass.toFile().setExecutable(true, true)
            val r = run(listOf("/bin/sh", "-c", "sudo() { command sudo -A \"\$@\"; }\n$command"), root, env = mapOf("SUDO_ASKPASS" to askpass.toString()))
            sudoVerdict(pw, if (SUDO_REFUSED.containsMatchIn(r.out)) false else if (Files.exists(dir.resolve("asked"))) true else null)
            return report(r)
        } finally {
            Files.walkFileTree(dir, DeleteTreeVisitor())
        }
    }

    private fun report(r: Ran): ToolResult =
        if (r.exit == null) ToolResult("${r.out}\n[stopped: ran past ${bound.seconds} s]", false)
        else ToolResult("${r.out.ifEmpty { "(no output)" }}\n[exit ${r.exit}]", r.exit == 0)

    /**
     * Runs [cmd] in [dir] with [stdin], output and errors together, kept to its first and last
     * MAX_OUTPUT/2 characters. Beats while it runs; stopped with its children past [bound].
     */
    private fun run(cmd: List<String>, dir: Path, stdin: String? = null, env: Map<String, String> = emptyMap()): Ran {
        val pb = ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
        pb.environment().putAll(env)
        val p = pb.start()
        try {
            val out = Capped(MAX_OUTPUT / 2)
            val reader = thread(isDaemon = true) {
                // Stopping the process closes its output under the reader.
                try {
                    p.inputStream.bufferedReader().use { r ->
                        val buf = CharArray(8192)
                        while (true) { val n = r.read(buf); if (n < 0) break; out.add(buf, n) }
                    }
                } catch (_: IOException) { }
            }
            try { p.outputStream.use { o -> stdin?.let { o.write(it.toByteArray(StandardCharsets.UTF_8)) } } } catch (_: IOException) { }
            val deadline = System.nanoTime() + bound.toNanos()
            while (!p.waitFor(minOf(BEAT_MS, (deadline - System.nanoTime()) / 1_000_000).coerceAtLeast(1), TimeUnit.MILLISECONDS)) {
                if (System.nanoTime() >= deadline) { stop(p); reader.join(2000); return Ran(out.text(), null) }
                runCatching { beat() }
            }
            // A child left running in the background may hold the output open.
            reader.join(2000)
            return Ran(out.text(), p.exitValue())
        } finally {
            if (p.isAlive) stop(p)
        }
    }

    private fun stop(p: Process) {
        // The shell goes first, so it cannot report its killed children into the output.
        val children = p.descendants().toList()
        p.destroyForcibly()
        children.forEach { it.destroyForcibly() }
        p.waitFor(5, TimeUnit.SECONDS)
    }

    /** Keeps the first and the last [half] characters of a stream, counting what was cut between. */
    private class Capped(private val half: Int) {
        private val head = StringBuilder()
        private val tail = StringBuilder()
        private var cut = 0L

        @Synchronized
        fun add(buf: CharArray, n: Int) {
            val k = minOf(half - head.length, n)
            head.appendRange(buf, 0, k)
            tail.appendRange(buf, k, n)
            if (tail.length > 2 * half) { cut += tail.length - half; tail.delete(0, tail.length - half) }
        }

        @Synchronized
        fun text(): String {
            val over = maxOf(0, tail.length - half)
            return if (cut + over == 0L) "$head$tail" else "$head\n…[${cut + over} characters cut]…\n${tail.substring(over)}"
        }
    }

    companion object {
        /** The tools this client runs on this machine. */
        val MACHINE_TOOLS: List<String> = listOf(
            "read_file", "list_dir", "search_files", "find_files", "git_status", "git_diff", "git_log",
            "write_file", "apply_patch", "run_shell", "run_tests", "git_commit",
        )

        private val RISKY = setOf("write_file", "apply_patch", "run_shell", "run_tests", "git_commit")

        /** True for a tool that changes something or runs a command. */
        fun isRiskyTool(name: String?): Boolean = name in RISKY

        private const val MAX_OUTPUT = 40_000
        private const val MAX_HITS = 200
        private const val MAX_FILES = 50_000
        private const val MAX_SEARCHED = 2_000_000L
        private const val BEAT_MS = 10_000L
        private val SKIPPED = setOf(".git", "node_modules")
        private val SUDO = Regex("""(^|[\s;&|(`])sudo(\s|$)""")
        private val SUDO_REFUSED = Regex("incorrect password attempt|Sorry, try again")

        /** A build file and the command that runs its tests, the first found wins. */
        private val TEST_COMMANDS = listOf(
            "mvnw" to "./mvnw -B test", "pom.xml" to "mvn -B test", "gradlew" to "./gradlew test",
            "build.gradle.kts" to "gradle test", "build.gradle" to "gradle test", "package.json" to "npm test",
            "Cargo.toml" to "cargo test", "go.mod" to "go test ./...", "pyproject.toml" to "python3 -m pytest",
            "setup.py" to "python3 -m pytest", "Makefile" to "make test",
        )
    }
}
