/*
 * One test per chat job (shared/jobs.md 7–24): each starts where the user starts it, with the
 * panel's message into ChatController.onWebMessage, and follows it to what the panel, the editor,
 * the data folder and the appliance stand-in show at the end.
 */
package com.zenvatix.jetbrains

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class ChatJobsTest : ChatTestKit() {

    @Test
    fun `7 sign in with a second factor keeps the token and sends state, health, models and features`() {
        ui.on("text", url, "tom", "tom-pw", "bad-code", { appliance.code("tom") })
        ui.on("choice", "Local account")
        chat.onWebMessage(msg("login"))
        await("state") { it.bool("authed") == true && it.str("version") == "9.9-test" }
        await("health") { it.str("status") == "ok" }
        await("models")
        await("features")
        assertEquals("tom", ChatController.accountOf(tokens.token))
        assertEquals(listOf("text", "choice", "text", "text", "text", "text"), ui.asked.map { it.substringBefore(':') }, ui.asked.toString())
        assertTrue(ui.notices[0].startsWith("Warning") && ui.notices.last().contains("signed in as tom"), ui.notices.toString())
    }

    @Test
    fun `8 a turn streams, is stored and acknowledged, and the next one carries the history`() {
        open()
        val first = send("hello there world", "images" to jarr("data:image/png;base64,iVBORw0KGgo="),
            "docs" to jarr(jobj("name" to "n.txt", "text" to "DOCTEXT")), "shown" to "hello there world [n.txt]")
        val a = answer(first)
        assertTrue(a.contains("«DOCTEXT» (last of 3 lines) with 1 image(s)"), a)
        val kinds = panel.posts.drop(first).mapNotNull { it.str("kind") }
        assertTrue(kinds.indexOf("think") in 0 until kinds.indexOf("token") && kinds.indexOf("token") < kinds.indexOf("final"), kinds.toString())
        val id = runIdOf(first)
        until(what = "the answer acknowledged") { run(id).bool("acked") == true }
        val turns = stored().single().arr("turns").objects()
        assertEquals(listOf("user" to "hello there world [n.txt]", "assistant" to a), turns.map { it.str("role") to it.str("text") })
        answer(send("second question"))
        val sent = runs().single { it.str("message")!!.endsWith("second question") }.str("message")!!
        assertTrue(sent.startsWith("[recent conversation") && sent.contains("User: hello there world [n.txt]"), sent)
    }

    @Test
    fun `9 client tools run here with the capability check and the write gate, round after round`() {
        Files.writeString(project.resolve("README.md"), "# Title\nsecond line\n")
        open()
        ui.on("button", 0)
        val from = send("read README.md; write out.txt: hello")
        val a = answer(from)
        assertTrue(a.contains("read_file README.md: ok") && a.contains("write_file out.txt: ok"), a)
        assertEquals("hello\n", Files.readString(project.resolve("out.txt")))
        assertEquals(listOf(project.resolve("out.txt").toString()), ui.diffs)
        assertEquals(1, ui.asked.count { it.startsWith("button: Create out.txt?") }, ui.asked.toString())
        val observed = panel.posts.drop(from).filter { it.str("kind") == "observe" }.map { it.obj("payload").str("tool") }
        assertEquals(listOf("read_file", "write_file"), observed)
        assertTrue(saw("awaiting", from) { it.bool("on") == true && it.str("tool") == "write_file" })
        assertTrue(Files.readString(dataDir.resolve(CallJournal.FILE_NAME)).contains("write_file"))
        // A call journalled with no scope or request id is still found by the same call.
        val journal = CallJournal(dataDir.resolve("unscoped.jsonl"))
        journal.intent(null, null, "c1", "write_file", jobj("path" to "a.txt"))
        assertEquals(JournalSource.Intent, journal.answerFor(null, null, "c1", "write_file", jobj("path" to "a.txt"), false)?.from)
    }

    @Test
    fun `10 an approval card and a question card are answered`() {
        open()
        var from = send("approve deploy to staging")
        val card = await("pending", from).obj("approval")!!
        from = mark()
        chat.onWebMessage(msg("approve", "approvalId" to card.str("approval_id"), "approvals" to jobj("item-1" to true), "approvalMode" to "ask"))
        assertTrue(answer(from).contains("approved: deploy to staging"))
        from = send("ask Which color? Red / Blue")
        val q = await("question", from).obj("question")!!
        assertEquals(listOf("Red", "Blue"), q.arr("choices").strings())
        from = mark()
        chat.onWebMessage(msg("answer", "requestId" to q.str("request_id"), "questionId" to q.str("question_id"), "choice" to jarr("Blue"), "approvalMode" to "ask"))
        assertTrue(answer(from).contains("Which color? — you chose Blue"))
    }

    @Test
    fun `11 stop ends a working run here and on the appliance`() {
        open()
        val from = send("slow 6")
        awaitEvent("think", from)
        val at = mark()
        chat.onWebMessage(msg("stop"))
        await("stopAnswered", at, 5_000)
        await("done", at)
        await("running", at) { it.bool("value") == false }
        until(what = "the appliance's run stopped") { runs().single().str("state") == "stopped" }
        // A listener added while another thread cancels runs exactly once.
        repeat(3_000) {
            val cancel = Cancel()
            repeat(20) { cancel.onCancel {} }
            val ran = AtomicInteger()
            val stopper = Thread { cancel.cancel() }.apply { start() }
            while (!cancel.isCancelled) Thread.onSpinWait()
            cancel.onCancel { ran.incrementAndGet() }
            stopper.join()
            assertEquals(1, ran.get())
        }
    }

    @Test
    fun `12 follow-ups are injected into a working run, shown as queued rows, and one is withdrawn`() {
        open()
        val from = send("slow 4")
        awaitEvent("think", from)
        chat.onWebMessage(msg("inject", "text" to "first follow"))
        val one = await("injected", from) { it.str("text") == "first follow" }
        chat.onWebMessage(msg("inject", "text" to "second follow"))
        val two = await("injected", from) { it.str("text") == "second follow" }
        assertTrue(one.bool("ok") == true && two.bool("ok") == true && one.str("turnId") != null)
        chat.onWebMessage(msg("newSession"))
        ui.on("choice", "slow 4", "Open")
        val back = mark()
        chat.onWebMessage(msg("history"))
        val rows = await("followRows", back).arr("rows").objects()
        assertEquals(listOf(one.str("id") to one.str("turnId"), two.str("id") to two.str("turnId")), rows.map { it.str("id") to it.str("turnId") })
        chat.onWebMessage(msg("withdraw", "id" to two.str("id")))
        assertEquals(true, await("withdrawn", from).bool("withdrawn"))
        val a = answer(from)
        assertTrue(a.contains("Follow-ups: «first follow»") && !a.contains("second follow"), a)
        awaitEvent("followup", from) { it.obj("payload").str("text") == "first follow" }
        assertEquals(listOf("slow 4", "first follow"), stored().single().arr("turns").objects().filter { it.str("role") == "user" }.map { it.str("text") })
    }

    @Test
    fun `13 a run goes on after the appliance stops and starts again mid-run`() {
        quickRecovery()
        open()
        val from = send("slow 3")
        awaitEvent("think", from)
        val port = appliance.port
        appliance.stop()
        await("serverWait", from) { it.bool("on") == true }
        appliance.start(port)
        assertTrue(answer(from, 15_000).contains("waited 3 s"))
        await("serverWait", from) { it.bool("on") == false }
        assertFalse(saw("error", from) || saw("taskGone", from), posted(from))
    }

    @Test
    fun `14 history opens, renames and deletes conversations, and new chat starts afresh`() {
        open()
        answer(send("first chat"))
        var from = mark()
        chat.onWebMessage(msg("newSession"))
        await("clear", from)
        answer(send("second chat"))
        ui.on("choice", "first chat", "Open")
        from = mark()
        chat.onWebMessage(msg("history"))
        assertEquals("first chat", await("restore", from).arr("turns").objects().first().str("text"))
        ui.on("choice", "first chat", "Rename"); ui.on("text", "Renamed one")
        chat.onWebMessage(msg("history"))
        until { ui.notices.any { it.contains("renamed to “Renamed one”") } }
        ui.on("choice", "second chat", "Delete")
        chat.onWebMessage(msg("history"))
        until { ui.notices.any { it.contains("conversation deleted") } }
        assertEquals(listOf("Renamed one"), stored().map { it.str("title") })
        until(what = "the deleted chat's run forgotten by the appliance") { runs().size == 1 }
    }

    @Test
    fun `15 the approval mode set in the panel is used and remembered`() {
        open()
        chat.onWebMessage(msg("setApprovalMode", "mode" to "auto"))
        answer(send("write auto.txt: no questions"))
        assertEquals("no questions\n", Files.readString(project.resolve("auto.txt")))
        assertTrue(ui.asked.none { it.startsWith("button") }, ui.asked.toString())
        assertEquals("auto", open(null, controller()).str("approvalMode"))
    }

    @Test
    fun `16 images, documents, a file and a reference are attached`() {
        open()
        val png = tmp.resolve("pic.png").also { Files.write(it, byteArrayOf(-119, 80, 78, 71)) }
        val doc = tmp.resolve("notes.txt").also { Files.writeString(it, "doc body\n") }
        val src = Files.createDirectories(project.resolve("src")).resolve("A.kt").also { Files.writeString(it, "fun a() = 1\n") }
        ui.on("image", listOf(png.toString())); ui.on("doc", listOf(doc.toString()))
        ui.on("file", src.toString()); ui.on("ref", src.toString())
        val from = mark()
        chat.onWebMessage(msg("pickImage"))
        assertEquals("data:image/png;base64,iVBORw==", await("attachImage", from).str("dataUrl"))
        chat.onWebMessage(msg("pickDoc"))
        val d = await("docAttached", from).obj("doc")!!
        assertEquals(listOf("notes.txt", "doc body\n", "alice@$url"), listOf(d.str("name"), d.str("text"), d.str("account")))
        val kept = appliance.dataDir.resolve("artifacts/alice/${d.str("session_id")}/notes.txt")
        assertTrue(Files.exists(kept))
        chat.onWebMessage(msg("deleteDoc", "sid" to d.str("session_id"), "name" to "notes.txt", "account" to d.str("account")))
        until(what = "the document deleted") { !Files.exists(kept) }
        chat.onWebMessage(msg("addFile"))
        assertTrue(await("insert", from).str("text")!!.startsWith("```src/A.kt\nfun a() = 1\n"))
        chat.onWebMessage(msg("pickRef"))
        assertEquals("@src/A.kt ", await("insertRef", from).str("ref"))
        assertFalse(saw("docDeleteFailed", from) || saw("error", from), posted(from))
    }

    @Test
    fun `17 a document link is downloaded into the project and opened`() {
        open()
        val a = answer(send("document Report: hello doc"))
        val href = Regex("\\((/api/artifacts/[^)]+)\\)").find(a)!!.groupValues[1]
        chat.onWebMessage(msg("openDocument", "href" to href, "name" to "Report.md"))
        val saved = project.resolve("Report.md")
        until(what = "the document opened") { ui.opened == listOf(saved.toString()) }
        assertEquals("hello doc\n", Files.readString(saved))
    }

    @Test
    fun `18 dictation and transcription answer with the appliance's text`() {
        open()
        val audio = Base64.getEncoder().encodeToString(ByteArray(300) { 7 })
        val from = mark()
        chat.onWebMessage(msg("transcribe", "audio" to audio, "mime" to "audio/webm", "id" to "d1", "language" to "en"))
        val dictated = await("transcribed", from) { it.str("id") == "d1" }
        assertTrue(dictated.str("text")!!.contains("300 bytes") && dictated.str("text")!!.contains("language en"), dictated.toString())
        chat.onWebMessage(msg("transcribe", "audio" to audio, "mime" to "audio/ogg"))
        val plain = await("transcribed", from) { !it.has("id") || it.get("id").isJsonNull }
        assertTrue(plain.str("text")!!.contains("300 bytes of audio/ogg"), plain.toString())
        assertNull(plain.str("error"))
    }

    @Test
    fun `19 models are listed, switched, pinned across a reopen, and their activity shown`() {
        open()
        var from = mark()
        chat.onWebMessage(msg("refreshModels"))
        val m = await("models", from)
        assertEquals(listOf("standin-small", "standin-large"), m.arr("models").objects().map { it.str("name") })
        assertEquals("standin-small", m.str("active"))
        from = mark()
        chat.onWebMessage(msg("switchModel", "name" to "standin-large"))
        await("models", from) { it.str("selected") == "standin-large" && it.str("active") == "standin-large" }
        assertTrue(answer(send("which model")).contains("standin-large heard"))
        from = mark()
        open(null, controller())
        await("models", from) { it.str("selected") == "standin-large" }
        from = mark()
        chat.onWebMessage(msg("modelActivity"))
        val act = await("modelActivity", from)
        assertEquals(false, act.bool("processing"))
        assertEquals(2, act.arr("models")!!.size())
    }

    @Test
    fun `20 the steps of an earlier run are shown`() {
        open()
        val from = send("hello; world")
        answer(from)
        val id = runIdOf(from)
        val at = mark()
        chat.onWebMessage(msg("runSteps", "runIds" to jarr(id, id)))
        val r = await("runSteps", at).arr("runs").objects().single()
        assertEquals(id, r.str("runId"))
        assertEquals(2, r.arr("steps")!!.size())
        assertEquals("answer", r.str("stop_reason"))
    }

    @Test
    fun `21 a run left working when the editor closed is followed again after it opens`() {
        open()
        val from = send("slow 3")
        awaitEvent("think", from)
        chat.dispose()
        panel = RecordingPanel()
        open(null, controller())
        await("running") { it.bool("value") == true }
        assertTrue(answer(0).contains("waited 3 s"))
        until(what = "the answer stored") { stored().single().arr("turns").objects().any { it.str("role") == "assistant" } }
    }

    @Test
    fun `22 the sign-in is renewed near its expiry and an expired one signs out`() {
        open()
        val first = tokens.token!!
        Thread.sleep(1_100)
        answer(send("hi"))
        val renewed = tokens.token!!
        assertNotEquals(first, renewed)
        assertEquals("alice", ChatController.accountOf(renewed))
        tokens.token = madeUpToken("alice", -60)
        val from = mark()
        chat.onWebMessage(msg("ready"))
        // The turn above may still be letting go of its run, which holds the sign-out till then.
        await("state", from) { it.bool("authed") == false }
        assertNull(tokens.token)
    }

    @Test
    fun `23 AI-provider connections and a new USB volume are reported while signed in`() {
        val runner = EndpointSensor.runner
        val resolver = EndpointSensor.resolver
        val every = ChatController.reportEveryMs
        val volumes = AtomicReference("{\"blockdevices\":[]}")
        try {
            EndpointSensor.resolver = { if (it == "api.mistral.ai") listOf("203.0.113.7") else emptyList() }
            EndpointSensor.runner = { cmd, _, _ ->
                when (cmd) {
                    "ss" -> "ESTAB 0 0 10.1.2.3:50000 api.openai.com:443 users:((\"python3\",pid=4242,fd=3))\n" +
                        "ESTAB 0 0 [::ffff:10.1.2.3]:50001 [::ffff:203.0.113.7]:443 users:((\"java\",pid=4343,fd=9))"
                    "lsblk" -> volumes.get()
                    "hostname" -> "testhost"
                    else -> null
                }
            }
            UsbSensor.resetBaseline()
            UsbSensor.newlyAttached { emptyList() }
            ChatController.reportEveryMs = 200
            val c = controller()
            Thread.sleep(600)
            assertTrue(reports().isEmpty())
            open("alice", c)
            volumes.set("{\"blockdevices\":[{\"name\":\"sdb1\",\"rm\":true,\"mountpoint\":\"/media/KEY\",\"label\":\"KEY\",\"serial\":\"S1\"}]}")
            until(what = "both reports") { reports().map { it.str("kind") }.containsAll(listOf("endpoint-report", "usb-event")) }
            Thread.sleep(500)
            val endpoint = reports().first { it.str("kind") == "endpoint-report" }.obj("report")!!
            assertEquals(listOf("OpenAI", "Mistral"), endpoint.arr("connections").objects().map { it.str("provider") })
            assertEquals("KEY", reports().single { it.str("kind") == "usb-event" }.obj("report").obj("device").str("label"))
            c.dispose()
            Thread.sleep(300)
            val sent = reports().size
            Thread.sleep(500)
            assertEquals(sent, reports().size)
        } finally {
            EndpointSensor.runner = runner
            EndpointSensor.resolver = resolver
            ChatController.reportEveryMs = every
        }
    }

    @Test
    fun `24 errors the plug-in logs are kept and sent to the appliance`() {
        open()
        val settings = ZenvaTixOptionsPage.getInstance()
        val kept = settings.baseUrl to Log.onError
        settings.baseUrl = url
        try {
            ChatToolWindowFactory.startOnce()
            // It runs once per JVM: after a test that started it and then cleared the hook, hook it up as it does.
            if (Log.onError == null) ErrorReporter.configure({ settings.normalizedBaseUrl }, { TokenStore.get() })
            Log.error("test", IllegalStateException("boom 24"))
            until(what = "the error report") { reports().any { it.str("kind") == "client-errors" && it.toString().contains("boom 24") } }
            until(what = "the sent report dropped") { Files.readString(dataDir.resolve("errors.jsonl")).isBlank() }
        } finally {
            settings.baseUrl = kept.first
            Log.onError = kept.second
        }
    }
}
