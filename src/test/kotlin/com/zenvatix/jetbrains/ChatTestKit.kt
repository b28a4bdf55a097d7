/*
 * What ChatJobsTest and ChatRulesTest share: each test gets a ChatController made with its own
 * primary constructor as ChatController.forProject makes it, a recording Panel, an EditorUi that
 * answers from a script, the password safe in memory, the data folder and the project in a temp
 * folder, and the appliance stand-in (stubs/appliance) started in-process on a loopback port.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import com.zenvatix.appliance.Appliance
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

abstract class ChatTestKit {
    /** Keeps every message posted to the panel. */
    class RecordingPanel : Panel {
        val posts = CopyOnWriteArrayList<JsonObject>()
        override fun post(message: JsonObject?) { if (message != null) posts.add(message) }
    }

    /**
     * Answers the editor's dialogs from a script, per kind ("text", "choice", "button", "image",
     * "doc", "file", "ref"), in order; an empty script cancels. A "choice" answer picks the first item
     * holding it; a function answer is called (it may block) and its result used. What was asked,
     * shown and opened is recorded.
     */
    class ScriptedUi : EditorUi {
        private val script = HashMap<String, ArrayDeque<Any?>>()
        val asked = CopyOnWriteArrayList<String>()
        val notices = CopyOnWriteArrayList<String>()
        val diffs = CopyOnWriteArrayList<String>()
        val opened = CopyOnWriteArrayList<String>()

        fun on(kind: String, vararg answers: Any?) = synchronized(script) { script.getOrPut(kind) { ArrayDeque() }.addAll(answers) }

        private fun next(kind: String): Any? {
            val a = synchronized(script) { script[kind]?.removeFirstOrNull() }
            return if (a is Function0<*>) a() else a
        }

        override fun pickRef(initialDirectory: String?) = next("ref") as String?
        override fun notify(text: String, icon: MessageIcon) { notices.add("$icon: $text") }
        override fun addFile(initialDirectory: String?) = next("file") as String?
        @Suppress("UNCHECKED_CAST")
        override fun pickImage() = next("image") as List<String>? ?: emptyList()
        @Suppress("UNCHECKED_CAST")
        override fun pickDoc() = next("doc") as List<String>? ?: emptyList()
        override fun confirmModal(question: String, detail: String?, icon: MessageIcon) = next("button") == 0
        override fun chooseButton(question: String, detail: String?, icon: MessageIcon, buttons: List<String>, defaultButton: Int): Int {
            asked.add("button: $question $buttons $detail")
            return next("button") as Int? ?: defaultButton
        }
        override fun promptText(title: String, label: String, initial: String, password: Boolean): String? {
            asked.add("text: $label")
            return next("text") as String?
        }
        override fun promptChoice(title: String, label: String, items: List<String>, initialSelected: String?): String? {
            asked.add("choice: $label $items")
            return (next("choice") as String?)?.let { want -> items.firstOrNull { it.contains(want) } }
        }
        override fun openDiff(absPath: String, proposedContent: String?, isNew: Boolean) { diffs.add(absPath) }
        override fun openDocument(path: String) { opened.add(path) }
    }

    /** The password safe, in memory. */
    class MemoryTokens : TokenStore.Backend {
        @Volatile var token: String? = null
        override fun read() = token
        override fun write(token: String) { this.token = token }
        override fun remove() { token = null }
    }

    @TempDir
    lateinit var tmp: Path
    lateinit var appliance: Appliance
    lateinit var project: Path
    /** The panel controllers made from here on post to; a test may swap it. */
    var panel = RecordingPanel()
    val ui = ScriptedUi()
    val tokens = MemoryTokens()
    val options = ZenvaTixOptionsPage()
    private val made = CopyOnWriteArrayList<ChatController>()
    private val clock = Recovery.now
    private val sleeper = Recovery.sleep
    private val keptDataDir = System.getProperty("zenvatix.dataDir")
    private val keptTokens = TokenStore.backend
    val url get() = "http://127.0.0.1:${appliance.port}"
    lateinit var chat: ChatController

    @BeforeEach
    fun setUp() {
        System.setProperty("zenvatix.dataDir", tmp.resolve("data").toString())
        project = Files.createDirectories(tmp.resolve("project"))
        TokenStore.backend = tokens
        startAppliance("appliance", true)
        chat = controller()
    }

    @AfterEach
    fun tearDown() {
        made.forEach { it.dispose() }
        appliance.stop()
        Recovery.now = clock
        Recovery.sleep = sleeper
        TokenStore.backend = keptTokens
        keptDataDir?.let { System.setProperty("zenvatix.dataDir", it) } ?: System.clearProperty("zenvatix.dataDir")
    }

    /** Runs the stand-in over tmp/[folder] (signed or not) and points the settings at it. */
    fun startAppliance(folder: String, signed: Boolean) {
        appliance = Appliance(tmp.resolve(folder), USERS, signed)
        appliance.start(0)
        options.baseUrl = url
    }

    /** A controller as the tool window makes it, on [root] (null: no project), posting to [to]. */
    fun controller(root: Path? = project, to: Panel = panel) = ChatController(
        to, ui, { WorkspaceInfo().apply { this.root = root?.toString() } },
        options = { options }, version = { "9.9-test" },
    ).also { made.add(it) }

    /** Signs [user] in with the appliance directly (sign-in has its own test). */
    fun signIn(user: String = "alice", domain: String? = null) {
        tokens.token = BackendClient(url).login(user, "$user-pw", domain).token
    }

    /** Signs [user] in and has the page say "ready"; returns the state posted. */
    fun open(user: String? = "alice", c: ChatController = chat): JsonObject {
        if (user != null) signIn(user)
        val from = mark()
        c.onWebMessage(msg("ready"))
        return await("state", from)
    }

    fun msg(type: String, vararg fields: Pair<String, Any?>) = jobj("type" to type, *fields)

    fun mark() = panel.posts.size

    /** Sends [text] and returns where the turn's posts start. */
    fun send(text: String, vararg extra: Pair<String, Any?>, c: ChatController = chat): Int {
        val from = mark()
        c.onWebMessage(msg("send", "text" to text, *extra))
        return from
    }

    /** The first post of [type] since [from] that [match]es, waited for up to [ms]. */
    fun await(type: String, from: Int = 0, ms: Long = 8_000, match: (JsonObject) -> Boolean = { true }): JsonObject {
        val end = System.currentTimeMillis() + ms
        while (true) {
            panel.posts.drop(from).firstOrNull { it.str("type") == type && match(it) }?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("no '$type' post in $ms ms; posted:\n" + posted(from))
            Thread.sleep(20)
        }
    }

    fun posted(from: Int = 0) = panel.posts.drop(from).joinToString("\n") { it.toString().take(240) }

    fun awaitEvent(kind: String, from: Int = 0, ms: Long = 8_000, match: (JsonObject) -> Boolean = { true }) =
        await("event", from, ms) { it.str("kind") == kind && match(it) }

    /** The answer of the turn begun at [from], once its final and done are posted. */
    fun answer(from: Int, ms: Long = 8_000): String {
        val a = awaitEvent("final", from, ms) { it.obj("payload").str("answer") != null }.obj("payload").str("answer")!!
        await("done", from, ms)
        return a
    }

    /** Whether a post of [type] came since [from]. */
    fun saw(type: String, from: Int = 0, match: (JsonObject) -> Boolean = { true }) =
        panel.posts.drop(from).any { it.str("type") == type && match(it) }

    /** Waits up to [ms] for [cond]. */
    fun until(ms: Long = 8_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what not met in $ms ms; posted:\n" + posted())
            Thread.sleep(20)
        }
    }

    val dataDir: Path get() = tmp.resolve("data")

    /** The conversation store files of the data folder. */
    fun storeFiles(): List<Path> = dataDir.resolve("conversations").let { d ->
        if (!Files.isDirectory(d)) emptyList() else Files.list(d).use { s -> s.filter { it.toString().endsWith(".json") }.toList() }
    }

    /** Every stored conversation, of every store file. */
    fun stored(): List<JsonObject> = storeFiles().flatMap { Json.parse(Files.readString(it)).asArr().objects() }

    /** The runs the appliance keeps in its data folder. */
    fun runs(): List<JsonObject> = appliance.dataDir.resolve("runs").let { d ->
        Files.list(d).use { s -> s.filter { it.toString().endsWith(".json") }.toList() }
            .mapNotNull { try { Json.parseObject(Files.readString(it)) } catch (_: Exception) { null } }
    }

    fun run(id: String?) = runs().first { it.str("id") == id }

    /** The reports the appliance was sent (kind, report). */
    fun reports(): List<JsonObject> = appliance.dataDir.resolve("reports.jsonl").let { f ->
        if (!Files.exists(f)) emptyList() else Files.readAllLines(f).mapNotNull { Json.parseObject(it) }
    }

    /** The run id the turn begun at [from] was given (from its final). */
    fun runIdOf(from: Int) = awaitEvent("final", from).obj("payload").str("run_id")

    /** Shortens the recovery waits, and moves its clock on by [skewMs] as set. */
    @Volatile var skewMs = 0L
    fun quickRecovery() {
        Recovery.sleep = { ms, ct -> try { ct.sleep(ms.coerceIn(0, 150)) } catch (_: java.util.concurrent.CancellationException) {} }
        Recovery.now = { java.time.Instant.now().plusMillis(skewMs) }
    }

    /** A token of [user] the appliance never signed, expiring [inS] seconds from now (the plug-in reads tokens without checking them). */
    fun madeUpToken(user: String, inS: Long): String {
        fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        val exp = System.currentTimeMillis() / 1000 + inS
        return b64("{\"alg\":\"HS256\"}") + "." + b64(jobj("sub" to user, "user_id" to user, "exp" to exp).toString()) + ".x"
    }

    companion object {
        /** The stand-in's users file (alice, admin, tom, newbie, dana), from the module's folder upwards. */
        val USERS: Path = generateSequence(Paths.get("").toAbsolutePath()) { it.parent }
            .map { it.resolve("stubs/appliance/users.json") }.first { Files.isRegularFile(it) }
    }
}
