/*
 * The chat jobs through ChatController as the tool window joins it: panel messages in through
 * onWebMessage, a recording Panel and a scripted EditorUi on the other side, the token kept in
 * memory, and the appliance stand-in (stubs/appliance) started on a free loopback port.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import com.zenvatix.appliance.Appliance
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList

class ChatControllerTest {

    /** Keeps every message posted to the panel. */
    class RecordingPanel : Panel {
        val posts = CopyOnWriteArrayList<JsonObject>()
        override fun post(message: JsonObject?) { if (message != null) posts.add(message) }
    }

    /** Answers the editor's dialogs from scripted queues and records what it was asked to show. */
    class ScriptedUi : EditorUi {
        val texts = ArrayDeque<String?>()
        val choices = ArrayDeque<String?>()
        val buttons = ArrayDeque<Int>()
        val files = ArrayDeque<List<String>>()
        val notices = CopyOnWriteArrayList<String>()
        val opened = CopyOnWriteArrayList<String>()
        val diffs = CopyOnWriteArrayList<String>()
        val prompts = CopyOnWriteArrayList<String>()
        /** When set, a button dialog waits for it, as a person who has not answered yet. */
        @Volatile var hold: java.util.concurrent.CountDownLatch? = null
        override fun pickRef(initialDirectory: String?) = files.removeFirstOrNull()?.firstOrNull()
        override fun notify(text: String, icon: MessageIcon) { notices.add(text) }
        override fun addFile(initialDirectory: String?) = files.removeFirstOrNull()?.firstOrNull()
        override fun pickImage() = files.removeFirstOrNull() ?: emptyList()
        override fun pickDoc() = files.removeFirstOrNull() ?: emptyList()
        override fun confirmModal(question: String, detail: String?, icon: MessageIcon) = (buttons.removeFirstOrNull() ?: 1) == 0
        override fun chooseButton(question: String, detail: String?, icon: MessageIcon, buttons: List<String>, defaultButton: Int): Int {
            prompts.add(question)
            hold?.await()
            return this.buttons.removeFirstOrNull() ?: defaultButton
        }
        override fun promptText(title: String, label: String, initial: String, password: Boolean): String? {
            prompts.add(label)
            return texts.removeFirstOrNull()
        }
        override fun promptChoice(title: String, label: String, items: List<String>, initialSelected: String?): String? {
            prompts.add(label)
            return choices.removeFirstOrNull()?.let { want -> items.firstOrNull { it.startsWith(want) } }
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

    private val panel = RecordingPanel()
    private val ui = ScriptedUi()
    private val project: Path = Files.createTempDirectory(home, "project")
    private val options = ZenvaTixOptionsPage().apply { baseUrl = url; defaultApprovalMode = ZenvaTixApprovalMode.Auto }
    private val made = mutableListOf<ChatController>()

    /** A controller as the tool window makes it, on [project]. */
    private fun controller(root: Path = project) = ChatController(
        panel, ui, { WorkspaceInfo().apply { this.root = root.toString() } },
        options = { options }, version = { "test" },
    ).also { made.add(it) }

    /** Signs [user] in directly (the sign-in job has its own test) and opens a controller on the panel. */
    private fun open(user: String = "alice"): ChatController {
        tokens.token = BackendClient(url).login(user, "$user-pw").token
        return controller().also { it.onWebMessage(jobj("type" to "ready")); awaitPost("state") }
    }

    private fun msg(type: String, vararg fields: Pair<String, Any?>) = jobj("type" to type, *fields)

    /** The first post of [type] matching [match] since [from], waiting up to [ms]. */
    private fun awaitPost(type: String, from: Int = 0, ms: Long = 20_000, match: (JsonObject) -> Boolean = { true }): JsonObject {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            panel.posts.drop(from).firstOrNull { it.str("type") == type && match(it) }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no '$type' post; posted: " + panel.posts.drop(from).joinToString("\n") { it.toString().take(300) })
    }

    /** The event of [kind] posted since [from]. */
    private fun awaitEvent(kind: String, from: Int = 0, ms: Long = 20_000, match: (JsonObject) -> Boolean = { true }) =
        awaitPost("event", from, ms) { it.str("kind") == kind && match(it) }

    /** Sends [text] and waits for the turn to end (done), returning the index the turn's posts start at. */
    private fun send(c: ChatController, text: String, vararg extra: Pair<String, Any?>): Int {
        val from = panel.posts.size
        c.onWebMessage(msg("send", "text" to text, "approvalMode" to "auto", *extra))
        return from
    }

    private fun finalAnswer(from: Int, ms: Long = 20_000) = awaitEvent("final", from, ms) { it.obj("payload").str("answer") != null }
        .obj("payload").str("answer") ?: ""

    private fun stored(): String = Files.list(home.resolve("data").resolve("conversations")).use { s ->
        s.filter { it.toString().endsWith(".json") }.map { Files.readString(it) }.toList().joinToString("\n")
    }

    @AfterEach
    fun close() {
        ui.hold?.countDown()
        made.forEach { it.dispose() }
        tokens.token = null
    }

    // ── Jobs ───────────────────────────────────────────────────────────────

    @Test
    fun `sign in with a second factor keeps the token and sends state, models and features`() {
        val c = controller()
        ui.texts.addAll(listOf(url, "tom", "tom-pw", appliance.code("tom")))
        ui.choices.add("Local account")
        c.onWebMessage(msg("login"))
        awaitPost("state") { it.bool("authed") == true }
        assertEquals("tom", BackendClient.accountOfToken(tokens.token))
        awaitPost("models")
        awaitPost("features")
        assertTrue(ui.notices.any { it.contains("signed in as tom") }, ui.notices.toString())
    }

    @Test
    fun `a turn streams its answer, is stored and acknowledged`() {
        val c = open()
        val from = send(c, "hello there world")
        assertTrue(finalAnswer(from).contains("heard 3 word(s)"))
        awaitPost("done", from)
        awaitPost("running", from) { it.bool("value") == false }
        val kept = stored()
        assertTrue(kept.contains("hello there world") && kept.contains("heard 3 word(s)"), kept)
    }


    @Test
    fun `a tools round runs on this machine, the capability token checked, and the answer reports it`() {
        Files.writeString(project.resolve("README.md"), "first line of the readme\nsecond\n")
        val c = open()
        val from = send(c, "read README.md")
        awaitEvent("observe", from) { it.obj("payload").str("observation")?.contains("first line of the readme") == true }
        assertTrue(finalAnswer(from).contains("first line of the readme"))
        awaitPost("done", from)
        assertTrue(Files.readString(Files.list(home.resolve("data")).use { s -> s.filter { it.toString().endsWith(CallJournal.FILE_NAME) }.findFirst().get() })
            .contains("read_file"))
    }

    @Test
    fun `an approval card and a question card are answered from the panel`() {
        val c = open()
        var from = send(c, "approve deploy the site")
        val card = awaitPost("pending", from).obj("approval")!!
        awaitPost("running", from) { it.bool("value") == false }
        c.onWebMessage(msg("approve", "approvalId" to card.str("approval_id"), "approvals" to jobj("item-1" to true), "approvalMode" to "auto"))
        assertTrue(finalAnswer(from).contains("approved: deploy the site"))
        from = send(c, "ask Which colour? red / green")
        val q = awaitPost("question", from).obj("question")!!
        c.onWebMessage(msg("answer", "requestId" to q.str("request_id"), "questionId" to q.str("question_id"),
            "choice" to jarr("green"), "approvalMode" to "auto"))
        assertTrue(finalAnswer(from).contains("green"))
    }

    @Test
    fun `stop ends a working run`() {
        val c = open()
        val from = send(c, "slow 30")
        awaitEvent("think", from)
        c.onWebMessage(msg("stop"))
        awaitPost("stopAnswered", from)
        awaitEvent("think", from) { it.str("payload") == "(stopped)" }
        awaitPost("done", from)
        awaitPost("running", from) { it.bool("value") == false }
    }

    @Test
    fun `a follow-up is injected into the run and one withdrawn leaves it`() {
        val c = open()
        val from = send(c, "slow 3")
        awaitEvent("think", from)
        c.onWebMessage(msg("inject", "text" to "also mind the tests"))
        assertTrue(awaitPost("injected", from).bool("ok") == true)
        c.onWebMessage(msg("inject", "text" to "never mind"))
        val second = awaitPost("injected", from) { it.str("text") == "never mind" }
        c.onWebMessage(msg("withdraw", "id" to second.str("id")))
        assertEquals(true, awaitPost("withdrawn", from).bool("withdrawn"))
        val answer = finalAnswer(from)
        assertTrue(answer.contains("also mind the tests") && !answer.contains("never mind"), answer)
    }

    @Test
    fun `a run carries on after the appliance restarts mid-run`() {
        val c = open()
        val from = send(c, "slow 4")
        awaitEvent("think", from)
        val port = appliance.port
        appliance.stop()
        Thread.sleep(1500)
        appliance.start(port)
        assertTrue(finalAnswer(from, 60_000).contains("waited 4 s"))
        awaitPost("done", from)
    }

    @Test
    fun `history opens, renames and deletes stored conversations, and new chat clears`() {
        val c = open()
        send(c, "the first chat").let { finalAnswer(it) }
        var from = panel.posts.size
        c.onWebMessage(msg("newSession"))
        awaitPost("clear", from)
        send(c, "the second chat").let { finalAnswer(it) }
        from = panel.posts.size
        ui.choices.addAll(listOf("the first chat", "Open"))
        c.onWebMessage(msg("history"))
        assertTrue(awaitPost("restore", from).toString().contains("the first chat"))
        ui.choices.addAll(listOf("the first chat", "Rename"))
        ui.texts.add("Renamed chat")
        c.onWebMessage(msg("history"))
        awaitNotice("renamed to")
        assertTrue(stored().contains("Renamed chat"))
        ui.choices.addAll(listOf("the second chat", "Delete"))
        c.onWebMessage(msg("history"))
        awaitNotice("conversation deleted")
        assertFalse(stored().contains("the second chat"))
    }

    private fun awaitNotice(part: String) {
        val end = System.currentTimeMillis() + 10_000
        while (ui.notices.none { it.contains(part) }) {
            if (System.currentTimeMillis() > end) throw AssertionError("no notice '$part': ${ui.notices}")
            Thread.sleep(20)
        }
    }

    @Test
    fun `ask mode asks before a write, and Always Allow switches to auto and is remembered`() {
        val c = open()
        c.onWebMessage(msg("setApprovalMode", "mode" to "ask"))
        ui.buttons.add(1)
        val from = panel.posts.size
        c.onWebMessage(msg("send", "text" to "write notes.txt: kept", "approvalMode" to "ask"))
        awaitPost("mode", from) { it.str("approvalMode") == "auto" }
        finalAnswer(from)
        assertEquals("kept", Files.readString(project.resolve("notes.txt")).trim())
        assertEquals(listOf(project.resolve("notes.txt").toString()), ui.diffs)
        val again = panel.posts.size
        controller().onWebMessage(msg("ready"))
        assertEquals("auto", awaitPost("state", again).str("approvalMode"))
    }

    @Test
    fun `attachments - an image, an uploaded document, a file as context and an reference`() {
        val c = open()
        val img = Files.write(project.resolve("shot.png"), byteArrayOf(1, 2, 3))
        val doc = Files.writeString(project.resolve("spec.txt"), "the spec text")
        val from = panel.posts.size
        ui.files.add(listOf(img.toString()))
        c.onWebMessage(msg("pickImage"))
        assertTrue(awaitPost("attachImage", from).str("dataUrl")!!.startsWith("data:image/png;base64,AQID"))
        ui.files.add(listOf(doc.toString()))
        c.onWebMessage(msg("pickDoc"))
        val attached = awaitPost("docAttached", from).obj("doc")!!
        assertEquals("spec.txt", attached.str("name"))
        ui.files.add(listOf(doc.toString()))
        c.onWebMessage(msg("addFile"))
        assertEquals("```spec.txt\nthe spec text\n```\n", awaitPost("insert", from).str("text"))
        ui.files.add(listOf(doc.toString()))
        c.onWebMessage(msg("pickRef"))
        assertEquals("@spec.txt ", awaitPost("insertRef", from).str("ref"))
        val sent = send(c, "summarise", "docs" to jarr(jobj("text" to attached.str("text"))), "images" to jarr("data:image/png;base64,AQID"))
        assertTrue(finalAnswer(sent).contains("with 1 image(s)"))
    }

    @Test
    fun `a document link is downloaded into the project and opened`() {
        val c = open()
        val from = send(c, "document notes: the notes body")
        val href = Regex("\\((/api/artifacts/[^)]+)\\)").find(finalAnswer(from))!!.groupValues[1]
        c.onWebMessage(msg("openDocument", "href" to href, "name" to "notes"))
        val saved = project.resolve("notes.md")
        val end = System.currentTimeMillis() + 10_000
        while (ui.opened.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(listOf(saved.toString()), ui.opened)
        assertEquals("the notes body", Files.readString(saved).trim())
    }

    @Test
    fun `dictation and transcription send the audio and post the text`() {
        val c = open()
        val from = panel.posts.size
        c.onWebMessage(msg("transcribe", "audio" to java.util.Base64.getEncoder().encodeToString(ByteArray(10)), "mime" to "audio/webm", "id" to "d1"))
        val said = awaitPost("transcribed", from) { it.str("id") == "d1" }
        assertTrue(said.str("text")!!.contains("10 bytes"), said.toString())
        c.onWebMessage(msg("transcribe", "audio" to java.util.Base64.getEncoder().encodeToString(ByteArray(12)), "mime" to "audio/webm"))
        assertTrue(awaitPost("transcribed", from) { it.str("id") == null }.str("text")!!.contains("12 bytes"))
    }

    @Test
    fun `models are listed, a pinned one is used and restored, and the pin dropped`() {
        val c = open()
        var from = panel.posts.size
        c.onWebMessage(msg("switchModel", "name" to "standin-large"))
        assertEquals("standin-large", awaitPost("models", from) { it.str("selected") != null }.str("selected"))
        assertTrue(finalAnswer(send(c, "which model")).startsWith("standin-large"))
        from = panel.posts.size
        controller().onWebMessage(msg("ready"))
        assertEquals("standin-large", awaitPost("models", from).str("selected"))
        from = panel.posts.size
        c.onWebMessage(msg("switchModel", "name" to "__default__"))
        val after = awaitPost("models", from)
        assertNull(after.str("selected"))
        assertEquals("standin-small", after.str("active"))
        from = panel.posts.size
        c.onWebMessage(msg("modelActivity"))
        assertNotNull(awaitPost("modelActivity", from).arr("models"))
    }

    @Test
    fun `the steps of an earlier run are fetched`() {
        val c = open()
        val from = send(c, "two words")
        val runId = awaitEvent("final", from).obj("payload").str("run_id")
        awaitPost("done", from)
        val asked = panel.posts.size
        c.onWebMessage(msg("runSteps", "runIds" to jarr(runId, runId)))
        val runs = awaitPost("runSteps", asked).arr("runs")!!
        assertEquals(1, runs.size())
        assertTrue(runs[0].toString().contains("heard 2 word(s)"))
    }

    @Test
    fun `a run left working when the editor closed is followed again after it opens`() {
        val c = open()
        val from = send(c, "slow 3")
        awaitEvent("think", from)
        c.dispose()
        val again = panel.posts.size
        controller().onWebMessage(msg("ready"))
        assertTrue(finalAnswer(again, 30_000).contains("waited 3 s"))
    }

    @Test
    fun `an expired sign-in is held while a run works and signed out when it stops, one near expiry renewed`() {
        val c = open()
        val first = tokens.token
        Thread.sleep(1100)
        val from = send(c, "slow 2")
        awaitEvent("think", from)
        assertTrue(first != tokens.token, "the token near its expiry is renewed")
        tokens.token = forged()
        c.onWebMessage(msg("ready"))
        assertEquals(true, awaitPost("state", from).bool("authed"))
        finalAnswer(from)
        awaitPost("state", from) { it.bool("authed") == false }
        assertNull(tokens.token)
    }

    /** A token of alice's the appliance never signed, expiring at [exp] (epoch seconds). */
    private fun forged(exp: Long = 1): String {
        val enc = java.util.Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString("{}".toByteArray()) + "." + enc.encodeToString("""{"sub":"alice","exp":$exp}""".toByteArray()) + ".x"
    }


    @Test
    fun `while signed in the AI-provider connections and a newly attached USB volume are reported`() {
        val keep = Triple(EndpointSensor.system, EndpointSensor.runner, EndpointSensor.resolver)
        val every = ChatController.reportEveryMs
        var polls = 0
        try {
            EndpointSensor.system = "linux"
            EndpointSensor.resolver = { emptyList() }
            EndpointSensor.runner = { cmd, _, _ ->
                when (cmd) {
                    "ss" -> "ESTAB 0 0 127.0.0.1:5555 api.openai.com:443 users:((\"curl\",pid=77,fd=3))"
                    "lsblk" -> if (polls++ == 0) """{"blockdevices":[]}"""
                        else """{"blockdevices":[{"name":"sdb1","rm":true,"mountpoint":"/media/stick","label":"STICK","serial":"S1"}]}"""
                    else -> null
                }
            }
            UsbSensor.resetBaseline()
            ChatController.reportEveryMs = 300
            open()
            val reports = home.resolve("appliance").resolve("reports.jsonl")
            val end = System.currentTimeMillis() + 15_000
            fun seen() = if (Files.exists(reports)) Files.readString(reports) else ""
            while (!(seen().contains("api.openai.com") && seen().contains("STICK")) && System.currentTimeMillis() < end) Thread.sleep(50)
            assertTrue(seen().contains("OpenAI") && seen().contains("/media/stick"), seen())
        } finally {
            EndpointSensor.system = keep.first; EndpointSensor.runner = keep.second; EndpointSensor.resolver = keep.third
            ChatController.reportEveryMs = every
        }
    }


    @Test
    fun `a run that waited for this machine's tools when the editor closed is stopped, not run again`() {
        val c = open()
        ui.hold = java.util.concurrent.CountDownLatch(1)
        val from = panel.posts.size
        c.onWebMessage(msg("send", "text" to "run echo never", "approvalMode" to "ask"))
        awaitPost("awaiting", from) { it.bool("on") == true }
        c.dispose()
        val again = panel.posts.size
        controller().onWebMessage(msg("ready"))
        awaitPost("interruptedByRestart", again)
        ui.hold?.countDown()
    }

    // ── The rules the jobs rest on ─────────────────────────────────────────

    @Test
    fun `a send the appliance refuses takes its turn back out and signs out once the run ends`() {
        val c = open()
        tokens.token = forged(99999999999)
        val from = send(c, "never filed")
        awaitPost("error", from) { it.str("message")!!.contains("no longer accepted") }
        awaitPost("state", from) { it.bool("authed") == false }
        assertFalse(stored().contains("never filed"))
        val refused = panel.posts.size
        c.onWebMessage(msg("send", "text" to "again"))
        assertTrue(awaitPost("error", refused).str("message")!!.startsWith("Not signed in"))
    }

    @Test
    fun `a declined approval and an answer that fits no choice`() {
        val c = open()
        var from = send(c, "approve wipe the disk")
        val card = awaitPost("pending", from).obj("approval")!!
        c.onWebMessage(msg("approve", "approvalId" to card.str("approval_id"), "approvals" to jobj("item-1" to false), "approvalMode" to "auto"))
        assertTrue(finalAnswer(from).contains("declined: wipe the disk"))
        from = send(c, "ask Pick? one / two")
        val q = awaitPost("question", from).obj("question")!!
        val asked = panel.posts.size
        c.onWebMessage(msg("answer", "requestId" to q.str("request_id"), "questionId" to q.str("question_id"), "choice" to jarr("three")))
        assertTrue(awaitPost("question", asked).str("error")!!.contains("does not fit"))
    }

    @Test
    fun `a run the model cannot take is offered back and resumed`() {
        val c = open()
        val from = send(c, "park model_unavailable; two more words")
        val offer = awaitPost("resumeOffer", from)
        awaitPost("running", from) { it.bool("value") == false }
        c.onWebMessage(msg("resumeRun", "runId" to offer.str("runId")))
        assertTrue(finalAnswer(from).contains("heard 3 word(s)"))
    }

    @Test
    fun `a run paused on an approval when the editor closed is offered back`() {
        val c = open()
        val from = send(c, "approve ship it")
        val card = awaitPost("pending", from).obj("approval")!!
        awaitPost("running", from) { it.bool("value") == false }
        c.dispose()
        val again = panel.posts.size
        val d = controller()
        d.onWebMessage(msg("ready"))
        assertEquals(card.str("approval_id"), awaitPost("pending", again).obj("approval").str("approval_id"))
        d.onWebMessage(msg("approve", "approvalId" to card.str("approval_id"), "approvals" to jobj("item-1" to true), "approvalMode" to "auto"))
        assertTrue(finalAnswer(again).contains("approved: ship it"))
    }

    @Test
    fun `an unreadable conversation store is kept aside and said once`() {
        val c = open()
        finalAnswer(send(c, "soon unreadable"))
        val file = Files.list(home.resolve("data").resolve("conversations")).use { s ->
            s.filter { it.toString().endsWith(".json") && Files.readString(it).contains("soon unreadable") }.findFirst().get()
        }
        Files.writeString(file, "{ not json")
        val from = panel.posts.size
        controller().onWebMessage(msg("ready"))
        assertTrue(awaitPost("notice", from).str("text")!!.contains("could not be read"))
        assertTrue(Files.list(file.parent.resolve("salvaged")).use { s -> s.anyMatch { Files.readString(it) == "{ not json" } })
    }

    @Test
    fun `an unsigned appliance's tools are refused unless unsigned runs are allowed`() {
        val unsigned = Appliance(home.resolve("unsigned"), usersFile(), signed = false)
        try {
            options.baseUrl = "http://127.0.0.1:" + unsigned.start(0)
            tokens.token = BackendClient(options.baseUrl).login("alice", "alice-pw").token
            val c = controller().also { it.onWebMessage(msg("ready")) }
            Files.writeString(project.resolve("a.txt"), "secret")
            var from = send(c, "read a.txt")
            awaitEvent("observe", from) { it.obj("payload").str("observation")!!.startsWith("DENIED: capability token server is unsigned") }
            awaitPost("done", from)
            options.allowUnsignedDev = true
            from = send(c, "read a.txt")
            assertTrue(finalAnswer(from).contains("secret"))
        } finally {
            unsigned.stop()
            options.baseUrl = url; options.allowUnsignedDev = false
        }
    }

    companion object {
        private val home: Path = Files.createTempDirectory("chat-controller-test")
        private val tokens = MemoryTokens()
        private lateinit var appliance: Appliance
        private var url = ""
        private val keep = System.getProperty("zenvatix.dataDir") to TokenStore.backend

        /** The stand-in's users file, found from the module's folder upwards. */
        private fun usersFile(): Path = generateSequence(Paths.get("").toAbsolutePath()) { it.parent }
            .map { it.resolve("stubs/appliance/users.json") }.first { Files.isRegularFile(it) }

        @BeforeAll
        @JvmStatic
        fun start() {
            System.setProperty("zenvatix.dataDir", home.resolve("data").toString())
            TokenStore.backend = tokens
            appliance = Appliance(home.resolve("appliance"), usersFile())
            url = "http://127.0.0.1:" + appliance.start(0)
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            appliance.stop()
            keep.first?.let { System.setProperty("zenvatix.dataDir", it) } ?: System.clearProperty("zenvatix.dataDir")
            TokenStore.backend = keep.second
        }
    }
}
