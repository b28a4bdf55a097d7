/*
 * The rules, branches and error paths the chat jobs rest on, through ChatController as the tool
 * window joins it: the second factor's tries and sign-in's other ends, what a turn sends and how
 * it fails, the tool gate's refusals, cards answered off their options, runs the appliance parks
 * or loses, the conversation store's keys and its salvage, the remembered approval mode, the
 * account a document belongs to, the pinned model, a restart of the editor, and the session.
 */
package com.zenvatix.jetbrains

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ChatRulesTest : ChatTestKit() {

    /**
     * Answers the server URL prompt with the kit's url and then the given texts in order, picks a
     * local account, and clicks login once.
     */
    private fun login(vararg texts: Any?) {
        ui.on("text", url, *texts)
        ui.on("choice", "Local account")
        chat.onWebMessage(msg("login"))
    }

    /**
     * Counts notices by their leading severity text, so "Warning" counts every warning and not
     * just one message.
     */
    private fun notices(prefix: String) = ui.notices.count { it.startsWith(prefix) }

    @Test
    fun `the second factor gets three tries, an account without one is sent to enrol, a wrong password fails`() {
        // The password is right, so all three code tries are spent: the first two wrong codes each
        // give a warning and the third ends sign-in with the only critical notice.
        login("tom", "tom-pw", "bad-1", "bad-2", "bad-3")
        until(what = "sign-in failed") { notices("Critical: Sign-in failed") == 1 }
        assertEquals(3, ui.asked.count { it.contains("authenticator") })
        assertEquals(2, notices("Warning"))
        // With no second factor set up, the account gets a notice pointing at the server's
        // settings page, and the authenticator prompt count stays at 3.
        login("newbie", "newbie-pw")
        until(what = "the enrol notice") { ui.notices.any { it.contains("$url/settings") } }
        assertEquals(3, ui.asked.count { it.contains("authenticator") })
        // A wrong password fails before any code is asked for, which brings the critical count to
        // 2, stores no token and posts no state.
        login("alice", "wrong")
        until(what = "the second failure") { notices("Critical: Sign-in failed") == 2 }
        assertNull(tokens.token)
        assertFalse(saw("state"))
    }

    @Test
    fun `a directory sign-in is remembered for the next one, and a second click starts no second sign-in`() {
        // The latch holds the URL answer back, so the second login click arrives while the first
        // sign-in is still waiting; the 5-second bound stops a hang if it is never released.
        val gate = CountDownLatch(1)
        ui.on("text", { gate.await(5, TimeUnit.SECONDS); url }, "dana", "dana-pw")
        ui.on("choice", "Corp directory")
        chat.onWebMessage(msg("login"))
        chat.onWebMessage(msg("login"))
        gate.countDown()
        await("state") { it.bool("authed") == true }
        assertEquals("dana", ChatController.accountOf(tokens.token))
        // Exactly one URL prompt proves that the second click started nothing of its own.
        assertEquals(1, ui.asked.count { it == "text: ZenvaTix server URL" }, ui.asked.toString())
        assertTrue(ui.asked.contains("text: Directory (AD) username"))
        // On the next sign-in the directory option is listed first, which is how the last choice
        // is remembered; waiting for the second choice prompt ensures the list has been asked for.
        ui.on("text", url)
        chat.onWebMessage(msg("login"))
        until { ui.asked.count { it.startsWith("choice") } == 2 }
        assertTrue(ui.asked.last().endsWith("[Corp directory, Local account]"), ui.asked.last())
    }

    @Test
    fun `a server that keeps the transcript is sent the turn without the history`() {
        // The admin account's server keeps the transcript, so each run must carry only its own
        // message; sorting removes any dependence on the order of runs().
        open("admin")
        await("features")
        answer(send("first"))
        answer(send("second"))
        assertEquals(listOf("first", "second"), runs().mapNotNull { it.str("message") }.sorted())
    }

    @Test
    fun `a send while a run works or signed out is refused, and an error frame ends the turn`() {
        open()
        // "slow 2" keeps the run busy, and waiting for its think event makes sure the second send
        // lands while the run is under way.
        val from = send("slow 2")
        awaitEvent("think", from)
        val at = send("again")
        await("error", at) { it.str("message")!!.contains("still working") }
        answer(from)
        // A failing turn gets an error id with the err- prefix and still ends with done, and its
        // user text stays stored.
        val failed = send("fail")
        assertTrue(await("endedUnexpectedly", failed).str("errorId")!!.startsWith("err-"))
        await("done", failed)
        assertTrue(stored().single().arr("turns").objects().any { it.str("text") == "fail" })
        // Clearing the token signs out. The final count of 2 runs shows that neither the refused
        // "again" nor "hello" ever reached the appliance.
        tokens.token = null
        val out = send("hello")
        await("error", out) { it.str("message")!!.startsWith("Not signed in") }
        assertEquals(2, runs().size)
    }

    @Test
    fun `a declined write is blocked and the file is not written`() {
        open()
        // The approval prompt is answered with the button at index 2, which this test treats as
        // declining, so the tool reports failure and nothing is written.
        ui.on("button", 2)
        val a = answer(send("write no.txt: x"))
        assertTrue(a.contains("write_file no.txt: failed"), a)
        assertFalse(Files.exists(project.resolve("no.txt")))
    }

    @Test
    fun `an unsigned appliance's calls are denied unless unsigned ones are allowed`() {
        // The appliance is restarted unsigned. Its read calls are then denied, with the reason
        // shown in the observe payload.
        appliance.stop()
        startAppliance("unsigned", false)
        Files.writeString(project.resolve("a.txt"), "A\n")
        open()
        var from = send("read a.txt")
        assertTrue(answer(from).contains("read_file a.txt: failed"))
        assertTrue(awaitEvent("observe", from).obj("payload").str("observation")!!.startsWith("DENIED: capability token server is unsigned"))
        // The flag is changed on the live controller with no reopen, so the next call reads the
        // option afresh and succeeds.
        options.allowUnsignedDev = true
        from = send("read a.txt")
        assertTrue(answer(from).contains("read_file a.txt: ok"))
    }

    @Test
    fun `a question answered off its choices is asked again, and approvals are declined or always allowed`() {
        open()
        // reply marks the panel position before sending, so the await that follows only sees posts
        // caused by that answer.
        var from = send("ask Size? Small / Large")
        val q = await("question", from).obj("question")!!
        fun reply(vararg f: Pair<String, Any?>): Int = mark().also {
            chat.onWebMessage(msg("answer", "requestId" to q.str("request_id"), "questionId" to q.str("question_id"), "approvalMode" to "ask", *f))
        }
        // "Huge" is not one of Small / Large, so the same question comes back with an error and
        // the same request id; a free-text "other" answer is accepted.
        from = reply("choice" to jarr("Huge"))
        assertEquals(q.str("request_id"), await("question", from) { it.str("error") != null }.obj("question").str("request_id"))
        assertTrue(answer(reply("other" to "Medium")).contains("you answered «Medium»"))
        // Sends an approve turn, waits for its card, answers item-1, and lists item-1 under always
        // only when asked to; the reply text shows the outcome.
        fun approve(action: String, yes: Boolean, always: Boolean): String {
            val card = await("pending", send("approve $action")).obj("approval")!!
            val at = mark()
            chat.onWebMessage(msg("approve", "approvalId" to card.str("approval_id"), "approvals" to jobj("item-1" to yes),
                "approvalMode" to "ask", "always" to if (always) jarr("item-1") else null))
            return answer(at)
        }
        assertTrue(approve("drop table", false, false).contains("declined: drop table"))
        assertTrue(approve("rotate keys", true, true).contains("approved: rotate keys (always)"))
    }

    @Test
    fun `a run parked for an unavailable model is offered back and resumed on request`() {
        open()
        // The parked run ends the turn, with running going false, and offers a resume. Sending its
        // runId back finishes the appliance's single run.
        val from = send("park model_unavailable")
        val offer = await("resumeOffer", from)
        await("running", from) { it.bool("value") == false }
        val at = mark()
        chat.onWebMessage(msg("resumeRun", "runId" to offer.str("runId")))
        assertTrue(answer(at).contains("Nothing was done"))
        until { runs().single().str("state") == "finished" }
    }

    @Test
    fun `a run the appliance does not take back within three minutes is given up`() {
        // 181,000 ms of clock skew takes the wait past three minutes (180,000 ms) without real
        // waiting. The run is then given up with taskGone and done, and the turn stops running.
        quickRecovery()
        open()
        val from = send("slow 5")
        awaitEvent("think", from)
        appliance.stop()
        await("serverWait", from) { it.bool("on") == true }
        skewMs = 181_000
        await("taskGone", from)
        await("done", from)
        await("running", from) { it.bool("value") == false }
    }

    @Test
    fun `tool results the appliance missed while it restarted are sent again, the tool not run twice`() {
        quickRecovery()
        open()
        // The port is kept so that the restarted appliance comes back at the address the
        // controller already uses.
        val port = appliance.port
        // The prompt handler takes the appliance down and then accepts, so the write runs while
        // nobody can receive its result.
        ui.on("button", { appliance.stop(); 0 })
        val from = send("write once.txt: one")
        until(what = "the write") { Files.exists(project.resolve("once.txt")) }
        await("serverWait", from) { it.bool("on") == true }
        appliance.start(port)
        // After the restart the result is delivered. The file holds a single "one\n" and only one
        // prompt was shown, so the tool was not run a second time.
        assertTrue(answer(from, 15_000).contains("write_file once.txt: ok"))
        assertEquals("one\n", Files.readString(project.resolve("once.txt")))
        assertEquals(1, ui.asked.count { it.startsWith("button") })
    }

    @Test
    fun `an unreadable conversation store is salvaged and saving goes on`() {
        open()
        answer(send("keep me"))
        // The first controller is disposed before the file is corrupted, so it cannot write the
        // store again.
        chat.dispose()
        val file = storeFiles().single()
        Files.writeString(file, "{not json")
        panel = RecordingPanel()
        val c = controller()
        open(null, c)
        // The notice names the salvaged copy. The copy keeps the broken bytes verbatim, and the
        // next save starts a store holding only the new turn.
        val notice = await("notice") { it.str("text")!!.contains("could not be read") }.str("text")!!
        val copy = Files.list(file.resolveSibling("salvaged")).use { it.toList() }.single()
        assertEquals("{not json", Files.readString(copy))
        assertTrue(notice.contains(copy.toString()), notice)
        answer(send("after", c = c))
        assertEquals(listOf("after"), stored().single().arr("turns").objects().filter { it.str("role") == "user" }.map { it.str("text") })
    }

    @Test
    fun `conversations are kept apart per account, server and project`() {
        // The alice conversation must not leak into admin's cleared view, and it comes back on a
        // restore once alice signs in again.
        open()
        answer(send("alice private"))
        var from = mark()
        signIn("admin")
        chat.onWebMessage(msg("ready"))
        await("clear", from) { it.bool("accountChanged") == true }
        await("running", from)
        assertFalse(panel.posts.drop(from).any { it.toString().contains("alice private") }, posted(from))
        from = mark()
        signIn("alice")
        chat.onWebMessage(msg("ready"))
        assertEquals("alice private", await("restore", from).arr("turns").objects().first().str("text"))
        from = mark()
        options.baseUrl = url.replace("127.0.0.1", "localhost")
        chat.onWebMessage(msg("ready"))
        await("clear", from) { it.bool("accountChanged") == true }
        await("running", from)
        assertFalse(saw("restore", from), posted(from))
        options.baseUrl = url
        from = mark()
        open(null, controller(Files.createDirectories(tmp.resolve("other"))))
        await("running", from)
        assertFalse(saw("restore", from), posted(from))
    }

    @Test
    fun `Always Allow switches to auto for good, but an organization that asks is asked each time`() {
        open()
        // Button 1 is Always Allow. Two writes in one turn raise only one prompt, and the mode
        // switches to auto.
        ui.on("button", 1)
        val from = send("write b.txt: 1; write c.txt: 2")
        answer(from)
        await("mode", from) { it.str("approvalMode") == "auto" }
        assertEquals(1, ui.asked.count { it.startsWith("button") })
        assertTrue(Files.exists(project.resolve("b.txt")) && Files.exists(project.resolve("c.txt")))
        // A corp account on a new controller still opens in the remembered auto mode. Its
        // organization still forces a prompt offering only Accept and Reject, which brings the
        // button count to 2.
        val dana = controller()
        signIn("dana", "corp")
        assertEquals("auto", open(null, dana).str("approvalMode"))
        ui.on("button", 0)
        answer(send("write d.txt: 3", c = dana))
        val asked = ui.asked.last()
        assertTrue(asked.contains("[Accept, Reject]") && asked.contains("Your organization requires approval"), asked)
        assertEquals(2, ui.asked.count { it.startsWith("button") })
    }

    @Test
    fun `a document is removed only under the account that attached it, and none is attached signed out`() {
        open()
        val doc = tmp.resolve("notes.txt").also { Files.writeString(it, "doc body\n") }
        ui.on("doc", listOf(doc.toString()))
        chat.onWebMessage(msg("pickDoc"))
        val d = await("docAttached").obj("doc")!!
        // Under admin, deleting alice's document fails and the file stays in the appliance's
        // artifacts under alice and its session id.
        signIn("admin")
        chat.onWebMessage(msg("deleteDoc", "sid" to d.str("session_id"), "name" to "notes.txt", "account" to d.str("account")))
        await("docDeleteFailed") { it.str("name") == "notes.txt" }
        assertTrue(Files.exists(appliance.dataDir.resolve("artifacts/alice/${d.str("session_id")}/notes.txt")))
        // Signed out, picking a document is refused before anything is attached.
        tokens.token = null
        ui.on("doc", listOf(doc.toString()))
        val from = mark()
        chat.onWebMessage(msg("pickDoc"))
        await("error", from) { it.str("message")!!.startsWith("Not signed in") }
    }

    @Test
    fun `document links elsewhere, expired or with no project to save into are refused with a reason`() {
        open()
        // Three refusals in turn: a link to another host, an artifact the server does not have,
        // and a controller built with no project to save into. None of them opens a file or
        // creates gone.md.
        chat.onWebMessage(msg("openDocument", "href" to "https://elsewhere.example/x.pdf", "name" to "x.pdf"))
        await("error") { it.str("message") == "That is not a document link." }
        chat.onWebMessage(msg("openDocument", "href" to "/api/artifacts/nope/gone.md", "name" to "gone.md"))
        await("error") { it.str("message")!!.contains("gone.md is not available") }
        controller(null).onWebMessage(msg("openDocument", "href" to "/api/artifacts/nope/gone.md", "name" to "gone.md"))
        await("error") { it.str("message")!!.startsWith("Open a project") }
        assertTrue(ui.opened.isEmpty() && !Files.exists(project.resolve("gone.md")))
    }

    @Test
    fun `a pinned model the appliance no longer offers is dropped, and the default pick unpins`() {
        Files.createDirectories(dataDir)
        // The pinned model is one the appliance does not list. Opening shows no selection and
        // rewrites the prefs so the pin is cleared.
        Files.writeString(dataDir.resolve("prefs.json"), "{\"model\":\"ghost-model\"}")
        open()
        assertNull(await("models").str("selected"))
        until(what = "the pin dropped") { Json.parseObject(Files.readString(dataDir.resolve("prefs.json"))).str("model") == "" }
        chat.onWebMessage(msg("switchModel", "name" to "standin-large"))
        await("models") { it.str("selected") == "standin-large" }
        val from = mark()
        // Choosing __default__ after a real pick clears both the selection and the stored pin.
        chat.onWebMessage(msg("switchModel", "name" to "__default__"))
        assertNull(await("models", from).str("selected"))
        assertEquals("", Json.parseObject(Files.readString(dataDir.resolve("prefs.json"))).str("model"))
    }

    @Test
    fun `after an editor restart a run waiting for this machine's tools is stopped and a paused card is offered back`() {
        open()
        // The handler disposes the controller while the approval prompt is open, as an editor
        // closing would. The run is left waiting for this machine's tools, and the file is never
        // written.
        ui.on("button", { chat.dispose(); 2 })
        val from = send("write t.txt: x")
        await("awaiting", from) { it.bool("on") == false }
        until(what = "the run awaiting tools") { runs().single().str("state") == "awaiting_client_tools" }
        panel = RecordingPanel()
        val b = controller()
        // A new controller finds that waiting run, reports the restart and stops it on the
        // appliance.
        open(null, b)
        await("interruptedByRestart")
        until(what = "the run stopped") { runs().single().str("state") == "stopped" }
        assertFalse(Files.exists(project.resolve("t.txt")))
        // A card pending when b is disposed is offered again by the next controller c, and
        // answering it there completes the run.
        await("pending", send("approve ship it", c = b))
        b.dispose()
        panel = RecordingPanel()
        val c = controller()
        open(null, c)
        val card = await("pending").obj("approval")!!
        assertEquals("ship it", card.str("action"))
        val at = mark()
        c.onWebMessage(msg("approve", "approvalId" to card.str("approval_id"), "approvals" to jobj("item-1" to true), "approvalMode" to "ask"))
        assertTrue(answer(at).contains("approved: ship it"))
    }

    @Test
    fun `a question the person moved past by sending again is not offered back after a restart`() {
        open()
        await("question", send("ask Pick? A / B"))
        answer(send("something else"))
        chat.dispose()
        panel = RecordingPanel()
        open(null, controller())
        await("running")
        // Nothing can be awaited for an absence, so the second gives a late question post time to
        // appear before checking that none was made.
        Thread.sleep(1_000)
        assertFalse(saw("question"), posted())
    }

    @Test
    fun `an expired sign-in is held while a run works and signed out when it ends`() {
        open()
        val from = send("slow 2")
        awaitEvent("think", from)
        // An expired token set in mid-run is held: ready still reports signed in and the token is
        // kept until the answer arrives, then the state goes signed out and the token is cleared.
        val expired = madeUpToken("alice", -60)
        tokens.token = expired
        val at = mark()
        chat.onWebMessage(msg("ready"))
        assertEquals(true, await("state", at).bool("authed"))
        assertEquals(expired, tokens.token)
        answer(from)
        await("state", at) { it.bool("authed") == false }
        assertNull(tokens.token)
    }

    @Test
    fun `a turn the appliance never took while it stayed down is taken back out`() {
        // The appliance is down before the send. Once the skew passes three minutes the turn is
        // reported unsent and removed from the store, leaving only the earlier turn.
        quickRecovery()
        open()
        answer(send("kept turn"))
        appliance.stop()
        val from = send("lost turn")
        await("serverWait", from) { it.bool("on") == true }
        skewMs = 181_000
        await("error", from) { it.str("message")!!.contains("is not answering, so the message was not sent") }
        await("running", from) { it.bool("value") == false }
        assertEquals(listOf("kept turn"), stored().single().arr("turns").objects().filter { it.str("role") == "user" }.map { it.str("text") })
    }

    @Test
    fun `a sign-in the appliance no longer accepts signs out and takes the unsent turn back`() {
        open()
        answer(send("kept turn"))
        // A made-up token the appliance refuses signs the person out, and the refused turn is
        // removed from the store, as with a lost one.
        tokens.token = madeUpToken("alice", 3_000)
        val from = send("refused turn")
        await("error", from) { it.str("message")!!.contains("no longer accepted") }
        await("state", from) { it.bool("authed") == false }
        assertNull(tokens.token)
        assertEquals(listOf("kept turn"), stored().single().arr("turns").objects().filter { it.str("role") == "user" }.map { it.str("text") })
    }

    @Test
    fun `a new chat during a run leaves the answer with its own conversation, kept to its last 16 turns`() {
        open()
        // Eight answered turns plus the slow one put more than 16 turns in one conversation, so
        // the size check at the end shows the trim.
        repeat(8) { answer(send("turn $it")) }
        val from = send("slow 2")
        awaitEvent("think", from)
        val at = mark()
        // After newSession the late answer must go to the old conversation's store and never
        // appear as a final or done in the new view.
        chat.onWebMessage(msg("newSession"))
        await("clear", at)
        until(what = "the answer stored") { stored().any { c -> c.arr("turns").objects().any { it.str("text")!!.contains("waited 2 s") } } }
        assertFalse(panel.posts.drop(at).any { it.str("kind") == "final" || it.str("type") == "done" }, posted(at))
        // The history pick opens the old conversation by its listed name, whose restore ends with
        // the late answer.
        ui.on("choice", "turn 0", "Open")
        val back = mark()
        chat.onWebMessage(msg("history"))
        assertTrue(await("restore", back).arr("turns").objects().last().str("text")!!.contains("waited 2 s"))
        assertEquals(16, stored().single().arr("turns")!!.size())
    }
    @Test
    fun `the answer of a results round is previewed while the round is out`() {
        Files.writeString(project.resolve("README.md"), "# Title\n")
        open()
        // The local tokens list shadows the kit's tokens field within this test.
        val from = send("read README.md; slow 1")
        val a = answer(from)
        val posts = panel.posts.drop(from)
        val observed = posts.indexOfFirst { it.str("kind") == "observe" }
        val tokens = posts.withIndex().filter { it.value.str("kind") == "token" && it.index > observed }
        // Tokens posted after the observe event are the results round's preview. The answer must
        // start with the first of them, and previewEnd must fall between the last token and the
        // last final.
        assertTrue(tokens.isNotEmpty() && a.startsWith(tokens.first().value.get("payload").asString), posted(from))
        assertTrue(posts.indexOfFirst { it.str("type") == "previewEnd" } in tokens.last().index..posts.indexOfLast { it.str("kind") == "final" }, posted(from))
    }

    @Test
    fun `a conversation another window deleted meanwhile is not reported renamed`() {
        open()
        answer(send("to rename"))
        ui.on("choice", "to rename", "Rename")
        // The rename prompt's handler empties the store before giving the new name, as another
        // window deleting the conversation would. The only notice is then a warning that it is no
        // longer saved.
        ui.on("text", { Files.writeString(storeFiles().single(), "[]"); "New name" })
        chat.onWebMessage(msg("history"))
        until(what = "the rename's outcome") { ui.notices.any { it.contains("renamed") } }
        assertTrue(ui.notices.single().startsWith("Warning") && ui.notices.single().contains("no longer saved here"), ui.notices.toString())
    }

    @Test
    fun `a conversation's run is followed by one editor window only`() {
        open()
        val from = send("slow 2")
        awaitEvent("think", from)
        // A second controller on the same conversation is refused a send while the first follows
        // the run. Its history menu for that conversation offers exactly Open and Rename….
        panel = RecordingPanel()
        val other = controller()
        open(null, other)
        val at = send("me too", c = other)
        await("error", at) { it.str("message")!!.contains("followed in another editor window") }
        ui.on("choice", "slow 2")
        other.onWebMessage(msg("history"))
        until { ui.asked.count { it.startsWith("choice") } == 2 }
        assertTrue(ui.asked.last().endsWith("[Open, Rename…]"), ui.asked.last())
        // The second window's panel never shows the run as running.
        assertFalse(saw("running") { it.bool("value") == true })
    }

    @Test
    fun `a stop while a card waits ends the run at once`() {
        open()
        val from = send("approve wait for me")
        await("pending", from)
        val at = mark()
        // Stopping while a card is pending gives done and stopAnswered, stops the appliance's run,
        // and leaves the next send free to work.
        chat.onWebMessage(msg("stop"))
        await("done", at)
        await("stopAnswered", at)
        until(what = "the appliance's run stopped") { runs().single().str("state") == "stopped" }
        val next = send("fresh start")
        assertTrue(answer(next).contains("fresh start"))
    }

    @Test
    fun `a round the model holds shows the model wait while it lasts`() {
        // These timings are shared statics, so they are saved, cut to 300 ms to make the model
        // wait show quickly, and restored in finally for the other tests.
        val first = ChatController.modelWaitFirstMs
        val every = ChatController.modelWaitEveryMs
        ChatController.modelWaitFirstMs = 300
        ChatController.modelWaitEveryMs = 300
        try {
            open()
            val card = await("pending", send("approve go; slow 2")).obj("approval")!!
            val at = mark()
            chat.onWebMessage(msg("approve", "approvalId" to card.str("approval_id"), "approvals" to jobj("item-1" to true), "approvalMode" to "ask"))
            // The wait event carries the stored conversation's id. It turns on while the slow
            // round is held and off after the answer.
            val on = await("modelWait", at) { it.bool("waiting") == true }
            assertEquals(stored().single().str("id"), on.str("conversation_id"))
            assertTrue(answer(at).contains("waited 2 s"))
            await("modelWait", at) { it.bool("waiting") == false }
        } finally {
            ChatController.modelWaitFirstMs = first
            ChatController.modelWaitEveryMs = every
        }
    }
}
