/*
 * Runs each tool family of LocalToolExecutor on a temporary project folder: reading, listing,
 * finding and searching; writing and patching; commands (bound, output cap, sudo); git; and the
 * consent asked for a path outside the project.
 */
package com.zenvatix.jetbrains

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/**
 * Builds a fresh LocalToolExecutor for each call through exec, whose lambdas fix the sudo password
 * and the consent answer and record into asked and verdicts, and those lists carry over across
 * every executor made in one test. The run extension turns name/value pairs into the JSON
 * arguments execute takes, and write creates a file together with its parent folders. Each test
 * then checks the observation text or the success flag of a result, so the exact output format,
 * such as the blank line before the [exit n] trailer, is part of what is pinned.
 */
class LocalToolExecutorTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Each consent question as (path, whether it is a write), in the order asked.
     */
    private val asked = mutableListOf<Pair<String, Boolean>>()
    /**
     * Each verdict passed to the executor's report callback, in order.
     */
    private val verdicts = mutableListOf<Boolean?>()

    /**
     * Positional arguments are the root, an empty string, a no-op callback, the password supplier,
     * the consent callback, the verdict callback and the command bound; by default the bound is
     * one minute and the root is the temp folder.
     */
    private fun exec(consent: Boolean = false, password: String? = null, bound: Duration = Duration.ofMinutes(1), root: Path = dir) =
        LocalToolExecutor(root.toString(), "", {}, { password }, { p, w -> asked += p to w; consent }, { _, ok -> verdicts += ok }, bound)

    /**
     * outside is passed as execute's third argument and lists folders already approved, so no
     * consent question is asked for paths under them.
     */
    private fun LocalToolExecutor.run(name: String, vararg args: Pair<String, Any?>, outside: List<String>? = null) =
        execute(name, jobj(*args), outside)

    private fun write(rel: String, text: String) = dir.resolve(rel).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    @Test
    fun readsListsFindsAndSearches() {
        write("src/Main.kt", "fun main() {\n    println(\"hello\")\n}\n")
        write("docs/main-notes-long.md", "notes\n")
        write("b.txt", "hello there\n")
        write("node_modules/hello.kt", "hello")
        val x = exec()
        assertEquals("notes\n", x.run("read_file", "path" to "docs/main-notes-long.md").observation)
        assertFalse(x.run("read_file", "path" to "nope.txt").success)
        // With no path, list_dir lists the root sorted, folders marked by a trailing slash;
        // node_modules shows here even though find_files skips it.
        assertEquals("b.txt\ndocs/\nnode_modules/\nsrc/", x.run("list_dir").observation)
        // A glob matches the name anywhere below; node_modules is skipped; the closest name comes first.
        assertEquals("src/Main.kt", x.run("find_files", "pattern" to "*.kt").observation)
        // Without a wildcard the pattern matches as a substring regardless of case, so both
        // Main.kt and main-notes-long.md hold "main".
        assertEquals("src/Main.kt\ndocs/main-notes-long.md", x.run("find_files", "pattern" to "main").observation)
        // Hits read path:line: text with the indentation dropped, sorted by path, and
        // node_modules/hello.kt is left out.
        assertEquals("b.txt:1: hello there\nsrc/Main.kt:2: println(\"hello\")", x.run("search_files", "query" to "hello").observation)
        // An unknown tool name gives a failed result, not an exception.
        assertFalse(x.run("fly").success)
    }

    @Test
    fun writesAndPatches() {
        val x = exec()
        assertTrue(x.run("write_file", "path" to "a/b.txt", "content" to "one\ntwo\n").success)
        val patch = "--- a/a/b.txt\n+++ b/a/b.txt\n@@ -1,2 +1,2 @@\n one\n-two\n+three\n"
        val applied = x.run("apply_patch", "path" to "a/b.txt", "patch" to patch)
        assertTrue(applied.success, applied.observation)
        assertEquals("one\nthree\n", Files.readString(dir.resolve("a/b.txt")))
        // The same patch no longer applies, and the file stays as it was.
        assertFalse(x.run("apply_patch", "patch" to patch).success)
        assertEquals("one\nthree\n", Files.readString(dir.resolve("a/b.txt")))
    }

    @Test
    fun runsCommandsWithinTheirBound() {
        val x = exec(bound = Duration.ofSeconds(2))
        // Standard error is merged into the output in the order written.
        assertEquals("hi\nerr\n\n[exit 0]", x.run("run_shell", "command" to "echo hi; echo err >&2").observation)
        assertEquals("(no output)\n[exit 3]", x.run("run_shell", "command" to "exit 3").observation)
        // sleep 30 outlasts the 2 s bound, so the run is stopped and counts as a failure, while
        // the output so far is kept.
        val slow = x.run("run_shell", "command" to "echo started; sleep 30")
        assertFalse(slow.success)
        assertEquals("started\n\n[stopped: ran past 2 s]", slow.observation)
        val big = x.run("run_shell", "command" to "head -c 100000 /dev/zero | tr '\\0' a").observation!!
        // 100000 characters of a come back under 41000 with a marker counting 60000 cut, so about
        // 40000 are kept.
        assertTrue(big.length < 41_000 && "[60000 characters cut]" in big, big.takeLast(100))
        // With no Makefile, run_tests fails; once a test target exists it runs that target.
        assertFalse(x.run("run_tests").success)
        write("Makefile", "test:\n\t@echo tested\n")
        assertEquals("tested\n\n[exit 0]", x.run("run_tests").observation)
    }

    @Test
    fun sudoGetsThePasswordAndReportsTheVerdict() {
        // A stand-in sudo that wants -A and the password "it's" from its askpass helper.
        write("bin/sudo", "#!/bin/sh\n[ \"\$1\" = -A ] && shift && [ \"\$(\"\$SUDO_ASKPASS\")\" = \"it's\" ] && exec \"\$@\"\n" +
            "echo 'Sorry, try again.'; echo 'sudo: 1 incorrect password attempt'; exit 1\n").toFile().setExecutable(true)
        val cmd = "export PATH=\"$dir/bin:\$PATH\"; sudo echo root"
        assertEquals("root\n\n[exit 0]", exec(password = "it's").run("run_shell", "command" to cmd).observation)
        assertFalse(exec(password = "wrong").run("run_shell", "command" to cmd).success)
        // With no password the command is not run at all and no verdict is reported, so verdicts
        // holds only the right and the wrong attempt.
        val none = exec().run("run_shell", "command" to cmd)
        assertTrue(!none.success && none.observation!!.startsWith("NOT RUN"))
        assertEquals(listOf(true, false), verdicts)
    }

    @Test
    fun gitToolsAndAPatchBelowTheRepositoryTop() {
        val x = exec()
        // A local identity lets commits work without any global git configuration.
        assertTrue(x.run("run_shell", "command" to "git init -q && git config user.email t@example.com && git config user.name T").success)
        write("f.txt", "1\n")
        // f.txt was never added, yet the commit succeeds, so the change is staged unless add_all
        // is false.
        assertTrue(x.run("git_commit", "message" to "first").success)
        assertTrue("first" in x.run("git_log").observation!!)
        write("f.txt", "2\n")
        assertTrue("+2" in x.run("git_diff").observation!!)
        assertTrue(" M f.txt" in x.run("git_status").observation!!)
        // add_all false stages nothing, so there is nothing to commit.
        assertFalse(x.run("git_commit", "message" to "none", "add_all" to false).success)
        // A project folder below the repository's top takes even a git-style patch's paths from itself.
        write("sub/s.txt", "a\n")
        // The executor rooted at sub resolves s.txt against sub rather than the repository top,
        // where git would place it.
        assertTrue(exec(root = dir.resolve("sub")).run("apply_patch", "patch" to "diff --git a/s.txt b/s.txt\n--- a/s.txt\n+++ b/s.txt\n@@ -1 +1 @@\n-a\n+b\n").success)
        assertEquals("b\n", Files.readString(dir.resolve("sub/s.txt")))
    }

    @Test
    fun outsideTheProjectNeedsConsentForReadingAndWritingApart(@TempDir other: Path) {
        val path = other.resolve("o.txt").also { Files.writeString(it, "out") }.toString()
        // The default consent answer is false, so the read outside the root is asked about and
        // refused.
        val denied = exec().run("read_file", "path" to path)
        assertTrue(!denied.success && denied.observation!!.startsWith("DENIED"))
        assertEquals("out", exec(consent = true).run("read_file", "path" to path).observation)
        assertFalse(exec().run("write_file", "path" to path, "content" to "x").success)
        // Three questions: the refused read, the granted read and the refused write, each with the
        // absolute path.
        assertEquals(listOf(path to false, path to false, path to true), asked)
        // Approved on the card: no question asked.
        assertTrue(exec().run("write_file", "path" to path, "content" to "x", outside = listOf(other.toString())).success)
        // A patch reaching outside through ../ is asked about as the fourth question and refused,
        // leaving the x that the approved write put there.
        assertFalse(exec().run("apply_patch", "patch" to "--- a/../${other.fileName}/o.txt\n+++ b/../${other.fileName}/o.txt\n@@ -1 +1 @@\n-x\n+y\n").success)
        assertEquals(4, asked.size)
        assertEquals("x", Files.readString(other.resolve("o.txt")))
    }

    @Test
    fun riskyToolsAreThoseThatChangeOrRun() {
        assertTrue(listOf("write_file", "apply_patch", "run_shell", "run_tests", "git_commit").all(LocalToolExecutor::isRiskyTool))
        // None of the names in CallJournal.READS counts as risky.
        assertTrue(CallJournal.READS.none(LocalToolExecutor::isRiskyTool))
    }
}
