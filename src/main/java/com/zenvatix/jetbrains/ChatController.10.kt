/*
 * Runs one chat panel's side of the conversation with the backend and the editor, and turns panel
 * requests into modal consent prompts, file, image and document pickers, and JSON messages posted
 * back to the webview. It holds per-panel state read from several threads: the current backend
 * client, a box sessions key cached per base URL, the conversation id, the live approval mode and
 * a session-only sudo password. Two locks cover the compound updates: one for the key and the base
 * URL it belongs to, and one for swapping the client. Every UI or network step first calls
 * firstAwait. Document uploads and deletes check the signed-in account before and after each
 * request.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Base64

/**
 * Drives one chat panel.
 */
class ChatController(
    /** The editor UI bridge (modal dialogs, file/image pickers, diff view). */
    private val ui: EditorUi,
    private val workspace: () -> WorkspaceInfo? = { null },
    initialBaseUrl: String = "",
    initialToken: String = "",
    private val options: () -> ZenvaTixOptionsPage = { throw IllegalStateException("no options") },
) {
    // Replaced as a whole by syncClientBase. Methods copy it into a local first, so one operation
    // uses a single client even if it is swapped midway.
    @Volatile
    private var client: BackendClient = BackendClient(initialBaseUrl, initialToken)
    // Filled by the first getOptions call that succeeds. After that the options provider is not
    // called again.
    @Volatile
    private var cachedOptions: ZenvaTixOptionsPage? = null
    // Sent with every document upload in pickDoc.
    @Volatile
    private var convId: String = ""
    // Null means not fetched yet, or the last fetch failed or hit a pin mismatch. A key with
    // signing false means the appliance answered without usable signing data.
    @Volatile
    private var boxKey: BoxKey? = null   // lazily fetched box sessions key
    /** The base URL [boxKey] was fetched for. */
    @Volatile
    private var boxKeyFor: String? = null
    /** The turn's effective approval mode. */
    @Volatile
    private var liveMode: String = "ask"
    /** Guards [boxKey] and [boxKeyFor]. */
    private val boxKeyLock = Any()
    /** Guards swapping the [client]. */
    private val clientGate = Any()
    // Read without a lock. Only sudoVerdict writes it, after the sudo controller accepts or
    // rejects the password.
    @Volatile
    private var sudoPw: String? = null             // cached sudo password (session-only)

    /**
     * The appliance's box sessions key, fetched once per base URL and cached.
     * Signing mode only with a non-empty key and key id; a key id pinned in
     * settings must match, otherwise (or on any failure) the result is null.
     */
    private fun ensureBoxKey(): BoxKey? {
        // The base URL checked against the cache and the one fetched from stay the same, even if
        // syncClientBase swaps the client during the round-trip.
        val c = client  // stable for this call
        val capBase = c.baseUrl
        // A cached key counts only for the base URL it was fetched for. Otherwise the old key is
        // cleared and this base is recorded before the fetch starts.
        synchronized(boxKeyLock) {
            val cached = boxKey
            if (cached != null && boxKeyFor == capBase) return cached
            // Example: a key was fetched for base A and the settings now point at B. boxKeyFor
            // differs from B, so the key is dropped, B is recorded, and callers see null until the
            // fetch for B stores a new key.
            boxKey = null
            boxKeyFor = capBase
        }

        // Fetch OUTSIDE the lock — the blocking boxPubkey round-trip shouldn't
        // sit in the critical section.
        try {
            firstAwait()
            val pk = c.boxPubkey()
            // All three must hold. A response that claims signing but lacks the PEM or the key id
            // falls through to the non-signing result below.
            if (pk.signing && !pk.publicPem.isNullOrEmpty() && !pk.keyId.isNullOrEmpty()) {
                val opts = getOptions()
                val pinned = opts.pinnedKeyId.trim()
                // Nothing is cached here, so boxKey stays null and each call fetches and checks
                // the pin again while the mismatch lasts.
                if (pinned.isNotEmpty() && pinned != pk.keyId) return null   // pin mismatch: fail closed
                val key = BoxKey().apply {
                    signing = true
                    keyId = pk.keyId
                    publicPem = pk.publicPem
                }
                synchronized(boxKeyLock) { boxKey = key }
                return key
            }
            // Caching a non-signing key lets callers tell "appliance has no signing" apart from
            // null, which means failure or pin mismatch.
            val none = BoxKey().apply { signing = false }
            synchronized(boxKeyLock) { boxKey = none }
            return none
        } catch (e: Exception) {
            // Appliance unreachable or unclassifiable: fail closed.
            return null
        }
    }

    // -- file writes: per-write confirmation --

    /**
     * Per-write consent. apply_patch shows the patch text; full-file writes open
     * a native IDE diff viewer; both then ask Accept / Reject.
     *
     * When [offerAlways] is true, the prompt also offers "Always Allow", which
     * approves this write AND switches the approval mode to Auto.
     */
    private fun confirmWrite(call: JsonObject, why: String? = null, offerAlways: Boolean = true): Boolean {
        // A call without a name is treated as a full-file write.
        val kind = call.str("name") ?: "write_file"
        val a = call.obj("arguments") ?: JsonObject()
        val rel = a.str("path") ?: ""
        if (rel.isEmpty()) return confirmTool(kind, a, why, offerAlways)   // no path: confirm as a plain tool call
        val ws = safeWorkspace()
        // isNew depends on whether the resolved path is an existing regular file, so a directory
        // at that path also counts as new. file is the relative form shown in the dialog title.
        val abs = resolvePath(ws?.root, rel)
        val file = relativeTo(ws?.root, abs)
        val isNew = !File(abs).isFile

        if (kind == "apply_patch") {
            // The reviewer sees the patch text itself, capped for the dialog.
            var patch = a.str("patch") ?: ""
            // Example: a 4,000-character patch shows its first 1,500 characters plus a newline and
            // an ellipsis. The arguments in call are left unchanged.
            if (patch.length > 1500) patch = patch.substring(0, 1500) + "\n…"
            return askWithAlways(
                "Apply patch to $file?",
                ("${why ?: "Ask mode confirms every file write."} Review the patch below, then Accept to apply it or " +
                        "Reject to skip." +
                        (if (offerAlways) "\n\nAlways Allow switches to Auto. Auto can edit files and run commands inside your " +
                                "current project without asking. Changes outside the project, high-risk actions, and actions " +
                                "that require confirmation under your organization's policy will still ask for approval." else "") +
                        "\n\n$patch"),
                MessageIcon.Query, "Accept", "Reject", offerAlways)
        }

        // write_file: open the proposed content in a native IDE diff viewer
        try { openDiff(abs, a.str("content") ?: "", isNew) } catch (e: Exception) { }

        // If opening the diff fails, the error is swallowed and the question is still asked. The
        // title uses "Create" for a new file.
        return askWithAlways(
            "${if (isNew) "Create" else "Apply changes to"} $file?",
            "${why ?: "Ask mode confirms every file write."} The proposed change is open as a diff in the editor — " +
                    "Accept to write it, or Reject to skip." +
                    (if (offerAlways) "\n\nAlways Allow switches to Auto. Auto can edit files and run commands inside your " +
                            "current project without asking. Changes outside the project, high-risk actions, and actions " +
                            "that require confirmation under your organization's policy will still ask for approval." else ""),
            MessageIcon.Query, "Accept", "Reject", offerAlways)
    }

    /**
     * Asks [question] with [yes] / [no] buttons, plus "Always Allow" when
     * [offerAlways] is true. "Always Allow" switches the approval mode to Auto,
     * remembers it and tells the webview, then counts as approval.
     */
    private fun askWithAlways(
        question: String, detail: String, icon: MessageIcon, yes: String, no: String,
        offerAlways: Boolean): Boolean {
        firstAwait()
        // With offerAlways the indexes are 0 yes, 1 Always Allow, 2 no. Without it they are 0 yes,
        // 1 no, so index 1 means Always Allow only when offerAlways is true.
        val actions = if (offerAlways) listOf(yes, "Always Allow", no) else listOf(yes, no)
        // The last button is the cancel choice.
        val choice = ui.chooseButton(
            question, detail, icon, actions,
            cancelIndex = actions.size - 1)
        // The live mode is changed first, then persisted, then announced to the webview. Only then
        // is this call approved.
        if (offerAlways && choice == 1) {
            liveMode = "auto"
            rememberApprovalMode("auto")
            post(jobj("type" to "mode", "approvalMode" to "auto"))
            return true
        }
        // Any other choice, including the cancel index, is a refusal.
        return choice == 0
    }

    private fun confirmTool(name: String?, a: JsonObject?, why: String? = null, offerAlways: Boolean = true): Boolean {
        // For run_shell and run_tests with no command, the preview reads "(auto-detect test
        // command)". Other tools show their path argument, or nothing.
        var detail = when (name) {
            "run_shell", "run_tests" -> a.str("command") ?: "(auto-detect test command)"
            "git_commit" -> a.str("message") ?: ""
            else -> a.str("path") ?: ""
        }
        // Unless add_all is explicitly false, git_commit stages everything, so the
        // preview lists all current changes.
        if (name == "git_commit") {
            val addAll = a?.get("add_all")
            // Only a real JSON boolean false counts. A string "false", the number 0 or a missing
            // key all lead to the stage-everything preview.
            val explicitlyFalse = addAll != null && addAll.isJsonPrimitive &&
                    addAll.asJsonPrimitive.isBoolean && !addAll.asBoolean
            if (!explicitlyFalse) {
                // With no workspace or an empty root, git status runs in the process's current
                // working directory.
                val root = safeWorkspace()?.root.takeUnless { it.isNullOrEmpty() }
                    ?: Paths.get("").toAbsolutePath().toString()
                firstAwait()
                val changes = gitPorcelain(root)
                // Example: message fix with no porcelain output gives the quoted "fix", a blank
                // line, the staging warning, then "(nothing to commit?)".
                detail = "\"$detail\"\n\nStages + commits ALL current changes:\n" +
                        (if (changes.isNullOrEmpty()) "(nothing to commit?)" else changes)
            }
        }
        // The caller's reason goes first so it reads ahead of the command text. An empty detail
        // with no reason is shown as "(no detail)".
        if (why != null) detail = "$why\n\n$detail"
        // The Warning icon and the Run and Cancel labels set command prompts apart from the
        // Query-icon file-write prompts.
        return askWithAlways("Run ${name ?: ""} on your machine?",
            (if (detail.isEmpty()) "(no detail)" else detail) +
                    (if (offerAlways) "\n\nAlways Allow switches to Auto. Auto can edit files and run commands inside your " +
                            "current project without asking. Changes outside the project, high-risk actions, and actions " +
                            "that require confirmation under your organization's policy will still ask for approval." else ""),
            MessageIcon.Warning, "Run", "Cancel", offerAlways)
    }

    // -- modal dialogs + diff view (delegate to the UI bridge) --

    /** Generic modal Yes/No. */
    private fun confirmModal(question: String, detail: String, icon: MessageIcon): Boolean {
        // Each UI delegate below calls firstAwait before it touches the bridge.
        firstAwait()
        return ui.confirmModal(question, detail, icon)
    }

    private fun notify(text: String, icon: MessageIcon) { firstAwait(); ui.notify(text, icon) }

    private fun openDiff(absPath: String, proposedContent: String, isNew: Boolean) {
        firstAwait(); ui.openDiff(absPath, proposedContent, isNew)
    }

    // -- file pickers --

    private fun pickDoc() {
        /** Tells the panel the picked documents were not attached. */
        fun notAttachedNotice() {
            // The same notice is used for both not-attached paths and for a retry dropped after an
            // account change.
            val message = "Not attached: the account signed in here changed while the browser was open. The upload went to a different account, so this is the wrong document for this conversation."
            firstAwait()
            post(jobj("type" to "error", "message" to message))
        }

        /** Logs why a batch was not attached — after an upload ([uploaded]) or before any went out — then shows the notice. */
        fun notAttached(uploaded: Boolean) {
            // The flag changes only the log text. Both branches end with the same notice to the
            // panel.
            if (uploaded) Log.write("pickDoc: an upload is still in flight at sign-out \u2014 awaited, but the account changed before the document was accepted; the appliance keeps it and surfaces it at next sign-in.")
            else Log.write("pickDoc: files were not attached \u2014 the account signed in here changed while the browser was open (upload went to a different account).")
            notAttachedNotice()
        }

        // A document belongs to one account: capture the account at click time and
        // attach only while that account stays signed in.
        val clicked = docOwner(TokenStore.get(), client.baseUrl)
        firstAwait()
        // An empty result means the picker was closed or nothing was chosen, so nothing is posted.
        val files = ui.pickDoc()
        if (files.isEmpty()) return
        val token = TokenStore.get()
        // The token is checked only after the picker closes, because signing out can happen while
        // it is open.
        if (token.isNullOrEmpty()) {
            post(jobj("type" to "error", "message" to "Not signed in — run \"ZenvaTix: Sign In\"."))
            return
        }
        // The client is aligned with the settings before owner is computed, so owner reflects the
        // base URL the uploads will use.
        syncClientBase()
        val uploadClient = client
        uploadClient.token = token
        val owner = docOwner(token, uploadClient.baseUrl)
        // Runs once before the loop, not once per file.
        ensureFreshToken()
        // Up to 4 docs per message.
        for (f in files.take(4)) try {
            val bytes = Files.readAllBytes(Paths.get(f))
            // The limit is 15,728,640 bytes. A larger file produces a warning and the loop moves
            // on to the next file.
            if (bytes.size > 15 * 1024 * 1024) { notify("File too large (15 MB max).", MessageIcon.Warning); continue }
            // Re-read the account right before the upload runs, and check it again
            // after the response lands.
            val sendNow = TokenStore.get()
            val c = client
            // Any mismatch between the click-time account, the account before the loop and the
            // current one stops the whole batch. Files already attached stay attached.
            if (owner != clicked || docOwner(sendNow, c.baseUrl) != owner) {
                notAttached(false); return
            }
            // The upload is sent with the token that was just checked, not the one read before the
            // loop.
            c.token = sendNow
            val r = c.uploadFile(bytes, File(f).getName(), convId)
            // If the account changed while the request was out, the appliance's response is not
            // posted to the panel.
            if (docOwner(TokenStore.get(), client.baseUrl) != owner) {
                notAttached(true); return
            }
            // The owning account travels with the document so deleteDoc can refuse to delete it
            // under a different account.
            post(jobj("type" to "docAttached", "doc" to jobj(
                "name" to r.str("name"), "session_id" to r.str("session_id"),
                "chars" to (r.int("chars") ?: 0), "text" to r.str("text"),
                // The account that attached it.
                "account" to owner)))
        } catch (x: AccountChangedException) {
            // This exception ends the whole batch with the notice. Any other exception warns about
            // that one file and moves on to the next.
            Log.write("pickDoc: a document's upload was not sent again — the account signed in changed while it waited (its first try's connection dropped; whether that reached the appliance is not known).")
            notAttachedNotice(); return
        } catch (x: Exception) { notify("Could not attach ${File(f).name}: ${messageOf(x)}", MessageIcon.Warning) }
    }

    /**
     * Delete a single document's text from the appliance session. The delete is
     * sent only while [account], the account the document was attached under, is
     * still the signed-in one; any failure is reported back to the webview.
     */
    private fun deleteDoc(sid: String, name: String, account: String) {
        // An empty id or name returns silently, with no failure message.
        if (sid.isEmpty() || name.isEmpty()) return
        var failed: String? = null
        try {
            syncClientBase()
            val token = TokenStore.get()
            val deleteClient = client
            // An empty recorded account is also refused, so documents posted without an owner are
            // never deleted from here.
            if (account.isEmpty() || token.isNullOrEmpty() ||
                    docOwner(token, deleteClient.baseUrl) != account) {
                Log.write("deleteDoc: a document was not removed — the account signed in changed before the delete went out.")
                post(jobj("type" to "docDeleteFailed", "sid" to sid, "name" to name,
                    "text" to "Not removed: the account signed in here changed before the delete went out. The file is still in My Files."))
                return
            }
            firstAwait()
            // The token is set on the client only after the account check passes.
            deleteClient.token = token
            // A 404 means the document is already gone from the appliance.
            val r = deleteClient.deleteArtifact(sid, name)
            // Example: status 500 with an empty detail is reported as "That file could not be
            // removed from the appliance (HTTP 500)."
            if (!r.ok && r.status != 404)
                failed = r.detail.ifEmpty {
                    "That file could not be removed from the appliance (HTTP ${r.status})."
                }
        } catch (x: Exception) {
            Log.write("deleteDoc failed: ${messageOf(x)}")
            failed = "That file could not be removed from the appliance: ${messageOf(x)}"
        }
        // Success posts nothing. The webview hears back only on failure.
        if (failed == null) return
        post(jobj("type" to "docDeleteFailed", "sid" to sid, "name" to name, "text" to failed))
    }

    private fun addFile() {
        val ws = safeWorkspace()
        // The picker starts in the workspace root only if that is an existing directory.
        // relativeTo still receives the raw root.
        val root = ws?.root.takeUnless { it.isNullOrEmpty() }?.let { if (File(it).isDirectory) it else null }
        firstAwait()
        val path = ui.addFile(root) ?: return
        val rel = relativeTo(ws?.root, path)
        try {
            // The text is read through readTextCapped with a 60_000 limit and inserted as a fenced
            // block whose info string is the relative path.
            val text = readTextCapped(path, 60_000)
            post(jobj("type" to "insert", "text" to "```$rel\n$text\n```\n"))
        } catch (x: Exception) { notify("Could not read file: ${messageOf(x)}", MessageIcon.Critical) }
    }

    private fun pickImage() {
        // Up to 6 images, 8 MB each, posted as base64 data URLs.
        firstAwait()
        val paths = ui.pickImage()
        if (paths.isEmpty()) return
        // Only the first six picked paths are read.
        for (path in paths.take(6)) try {
            val bytes = Files.readAllBytes(Paths.get(path))
            // The limit is 8,388,608 bytes. A larger image produces a warning, and the loop moves
            // on.
            if (bytes.size > 8 * 1024 * 1024) { notify("Image too large (max 8MB).", MessageIcon.Warning); continue }
            val ext = File(path).extension.lowercase()
            // The MIME subtype comes from the file extension, not the contents. Unknown extensions
            // are labelled png.
            val mime = when (ext) { "png" -> "png"; "jpg", "jpeg" -> "jpeg"; "gif" -> "gif"; "webp" -> "webp"; "bmp" -> "bmp"; else -> "png" }
            val dataUrl = "data:image/$mime;base64," + Base64.getEncoder().encodeToString(bytes)
            post(jobj("type" to "attachImage", "dataUrl" to dataUrl))
        } catch (_: Exception) { /* skip unreadable files */ }
    }

    /** Inserts a picked file into the input as an @ref mention (path only, never contents). */
    private fun pickRef() {
        val ws = safeWorkspace()
        val root = ws?.root.takeUnless { it.isNullOrEmpty() }?.let { if (File(it).isDirectory) it else null }
        firstAwait()
        val picked = ui.pickRef(root) ?: return
        // Insert "@relative/path ".
        val tok = "@" + relativeTo(ws?.root, picked) + " "
        post(jobj("type" to "insertRef", "ref" to tok))
    }

    // If the provider throws, as the default one does, the exception propagates and nothing is
    // cached.
    private fun getOptions(): ZenvaTixOptionsPage = cachedOptions ?: options().also { cachedOptions = it }

    /** Rebuilds [client] for the settings' base URL when it has changed. */
    private fun syncClientBase() {
        val base = getOptions().normalizedBaseUrl
        // The current base ignores trailing slashes and letter case. The settings value is
        // compared exactly as normalizedBaseUrl returns it.
        if (client.baseUrl.trimEnd('/').equals(base, ignoreCase = true)) return
        // Read the token outside the gate; only the check-then-swap has to be atomic.
        val token = TokenStore.get()
        synchronized(clientGate) {
            // Re-check under the gate: another thread may have just rebuilt it
            // against this very base.
            if (!client.baseUrl.trimEnd('/').equals(base, ignoreCase = true)) {
                // The new client carries the token read above. ensureBoxKey keys its cache by base
                // URL, so it fetches again for the new base.
                client = BackendClient(base, token)
            }
        }
    }

    // Any exception from the workspace provider is treated as "no workspace".
    private fun safeWorkspace(): WorkspaceInfo? = try { workspace() } catch (e: Exception) { null }

    // -- sudo support: cache the admin password --

    private fun sudoPassword(): String? {
        val cached = sudoPw
        // A cached non-empty password is reused without prompting.
        if (!cached.isNullOrEmpty()) return cached
        val pw = promptText("Administrator password",
            "ZenvaTix needs your password to run a command with root on this machine. " +
            "Used only on this machine to run sudo — never stored or sent to the server.", "", true)
        // A cancelled or empty prompt gives null. The typed password is cached later only if
        // sudoVerdict reports it was accepted.
        return if (pw.isNullOrEmpty()) null else pw
    }

    /**
     * Cache (on success) or drop (on wrong password) the admin password per the
     * sudo controller's verdict.
     */
    private fun sudoVerdict(password: String?, accepted: Boolean?) {
        // The verdict has three values. Only a definite answer changes the cache.
        when {
            accepted == true -> sudoPw = password
            accepted == false -> sudoPw = null
            // null = non-sudo or undecidable: leave the cache untouched
        }
    }

    // The password flag is passed straight through to the UI bridge, and a null result is returned
    // unchanged.
    private fun promptText(title: String, label: String, initial: String = "", password: Boolean = false): String? {
        firstAwait()
        return ui.promptText(title, label, initial, password)
    }

    // This blocks until the UI bridge returns the chosen item.
    private fun promptChoice(title: String, label: String, items: List<String>, selected: String): String {
        firstAwait()
        return ui.promptChoice(title, label, items, selected)
    }
}
