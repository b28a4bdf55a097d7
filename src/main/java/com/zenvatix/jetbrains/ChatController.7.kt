/*
 * Signs a user in to a backend server, transcribes dictated audio, and keeps one conversation
 * store for each combination of account, server and workspace. Sign-in saves the token and
 * replaces client. syncConversationStore builds a key from the account, client.baseUrl and
 * storeRoot, and compares it with storeKey to decide whether to switch stores. A switch runs
 * entirely inside chatSwitchLock: it saves the shown conversation, bumps accountEpoch, cancels the
 * departing account's runs and reloads history. Results reach the panel as post messages such as
 * transcribed, clear and restore.
 */
package com.zenvatix.jetbrains

import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class ChatController {
    /**
     * Replaced wholesale on sign-in, so callers copy it to a local first (transcribe's c) to use a
     * single instance for a whole call.
     */
    @Volatile
    private var client: BackendClient
    @Volatile
    private var convId: String
    /**
     * Turns of the conversation on screen; a switch replaces this list with a new one rather than
     * clearing it.
     */
    @Volatile
    private var history: List<ConversationTurn> = CopyOnWriteArrayList()

    /**
     * Held whenever convId and history are replaced, so the two change together.
     */
    private val stateLock = Any()
    @Volatile
    private var transcriptCap: TranscriptCapability? = null
    /**
     * False until the first store load; once true, a later change of key in syncConversationStore
     * counts as a move between stores.
     */
    @Volatile
    private var loaded = false
    @Volatile
    private var storeKey: String? = null
    @Volatile
    private var storeRoot: String? = null
    @Volatile
    private var storeBase: String? = null

    /** Bumped whenever the conversation store switches to another account. */
    private val accountEpoch = AtomicInteger(0)

    /**
     * A plain HashMap, so every access shown goes through synchronized(runs).
     */
    private val runs: MutableMap<String, RunState> = HashMap()
    private val signOutHold = SignOutHold()
    private val signingIn = AtomicBoolean(false)

    /** Serialises switching between conversation stores. */
    private val chatSwitchLock = Any()

    /** Last known problem with the conversation file, if any; shown in the panel by sayStoreLine. */
    @Volatile
    private var storeLine: String? = null

    /**
     * Conversations read from a store, whether that store can be written, and a description of any
     * problem, or null.
     */
    private class LoadedStore(val list: List<StoredConversation>, val writable: Boolean, val trouble: String?)

    /** Transcribe dictated audio via the backend → transcribed{text[,error]}. A failure posts an empty text plus an error. */
    private fun transcribe(audioB64: String, mime: String) {
        try {
            // Empty input, or base64 that decodes to no bytes, still gets a transcribed reply,
            // with empty text and no error.
            if (audioB64.isEmpty()) {
                post(jobj("type" to "transcribed", "text" to "")); return
            }
            val bytes = fromBase64String(audioB64)
            if (bytes.isEmpty()) {
                post(jobj("type" to "transcribed", "text" to "")); return
            }
            // reject audio over 25MB
            if (bytes.size > 25 * 1024 * 1024) {
                post(jobj("type" to "transcribed", "text" to "", "error" to "audio too large (max 25MB)")); return
            }
            // remember which account the audio was recorded under
            val myToken = TokenStore.get()
            val myAcct = accountOf(myToken)
            val c = client
            c.setToken(myToken)
            firstAwait()
            val text = c.transcribe(bytes, mime.ifEmpty { "audio/webm" })
            // drop the text if the signed-in account changed while it was transcribed
            if (accountOf(TokenStore.get()) != myAcct) {
                Log.write("transcribe: the text was dropped — the account signed in changed while it was transcribed.")
                post(jobj("type" to "transcribed", "text" to ""))
                return
            }
            post(jobj("type" to "transcribed", "text" to (text ?: "")))
        } catch (e: Exception) {
            // Decode errors and backend failures also end in a transcribed message, so the panel
            // always gets a reply.
            post(jobj("type" to "transcribed", "text" to "", "error" to messageOf(e)))
        }
    }

    private fun signIn() {
        // one sign-in at a time: a second click while one is prompting is dropped
        if (!signingIn.compareAndSet(false, true)) {
            Log.write("sign-in: one is already under way — this click starts no second one"); return
        }
        // finally clears the flag even when signInOnce throws or returns early from a cancelled
        // prompt.
        try { signInOnce() } finally { signingIn.set(false) }
    }

    private fun signInOnce() {
        val opts = getOptions()
        val currentUrl = opts.normalizedBaseUrl
        firstAwait()
        val url = promptText("ZenvaTix Sign In", "ZenvaTix server URL", currentUrl)?.trim()
        // A cancelled or blank URL ends sign-in with nothing changed.
        if (url.isNullOrEmpty()) return
        // The new URL is saved to options before the login is tried, and only when it differs from
        // the current one ignoring case.
        if (!url.equals(currentUrl, ignoreCase = true)) opts.baseUrl = url
        // Tokenless client used for the directory list, the login and the second-factor check.
        val probe = BackendClient(url, null)
        var domainId: String? = null
        // A failure to list directories is treated like having none: there is no choice prompt and
        // the sign-in uses a local account.
        val domains = try { probe.domains() } catch (e: Exception) { null }
        if (domains != null && domains.size() > 0) {
            val localChoice = "Local account"
            // the directory used last time is offered first and pre-selected
            val lastName = getPref("lastDomain") ?: ""
            val domArr = domains.objects()
            val lastMatch = domArr.firstOrNull { it.str("id") == lastName }?.str("name")
            val items = ArrayList<String>()
            // Example: with directories Alpha and Beta and lastDomain equal to Beta's id, the list
            // is Beta, Local account, Alpha; otherwise it is Local account, Alpha, Beta.
            if (!lastMatch.isNullOrEmpty()) {
                items.add(lastMatch); items.add(localChoice)
                items.addAll(domArr.map { it.str("name") ?: "" }.filter { it != lastMatch })
            } else {
                items.add(localChoice); items.addAll(domArr.map { it.str("name") ?: "" })
            }
            val chosen = promptChoice("Sign in with…", "Choose how to sign in:", items, items[0]) ?: return
            if (chosen != localChoice) {
                // Matched by name, so with two directories of the same name the first one's id is
                // used.
                domainId = domArr.firstOrNull { it.str("name") == chosen }?.str("id")
            }
        }
        val lastUser = getPref("lastUser") ?: ""
        // a chosen directory asks for the directory username
        val user = promptText("ZenvaTix Sign In", if (domainId != null) "Directory (AD) username" else "ZenvaTix username", lastUser)?.trim()
        if (user.isNullOrEmpty()) return
        val pass = promptText("ZenvaTix Sign In", "Password for $user", "", true)
        if (pass.isNullOrEmpty()) return
        try {
            val res = probe.login(user, pass, domainId)
            var token: String? = res.token
            var role: String? = res.role
            // password accepted but a second factor is still owed: ask for it here; an account that has yet to enrol is
            // pointed at the web settings instead
            val pending = probe.pendingMfa
            // Reached only when the password was accepted without a token and the server reported
            // a pending second factor.
            if (token.isNullOrEmpty() && pending != null) {
                if (pending.enrol) {
                    notify("This server requires a second sign-in factor and your account has none yet. " +
                        "Set it up in your browser at $url/settings (Settings → Second sign-in factor), then sign in here again.", MessageIcon.Warning)
                    return
                }
                // Up to three codes. A wrong code on tries 0 or 1 shows a warning and asks again;
                // the third failure is rethrown to the outer catch as "Sign-in failed".
                for (tries in 0 until 3) {
                    if (!token.isNullOrEmpty()) break
                    val who = pending.username ?: ""
                    val code = promptText("ZenvaTix Sign In", "Code from your authenticator app for $who (or a recovery code)", "")?.trim()
                    if (code.isNullOrEmpty()) return
                    try {
                        val v = probe.mfaVerify(pending.mfaToken, code)
                        token = v.token; role = v.role
                    } catch (e: Exception) {
                        // re-prompt after a wrong code; the third failure ends the sign-in
                        if (tries >= 2) throw e
                        notify("ZenvaTix: ${messageOf(e)}", MessageIcon.Warning)
                    }
                }
            }
            // Covers a login that returned neither a token nor a pending second factor.
            if (token.isNullOrEmpty()) throw Exception("no access_token in response")
            TokenStore.set(token)
            client = BackendClient(url, token)
            // lastDomain is stored as "" for a local account, which matches no directory id next
            // time; role defaults to "user".
            setPref("lastUser", user); setPref("lastDomain", domainId ?: ""); setPref("role", role ?: "user")
            sendState()
            notify("ZenvaTix: signed in as $user @ $url", MessageIcon.Info)
        } catch (e: Exception) {
            notify("Sign-in failed: ${messageOf(e)}", MessageIcon.Critical)
        }
    }

    /** Load the conversation store for the signed-in account the first time something asks. */
    private fun ensureLoaded() {
        if (loaded) return
        syncConversationStore(TokenStore.get())
    }

    /**
     * Move to the conversation store belonging to [token] (null for signed out). The same key is a no-op; on a switch the
     * current conversation is saved, the departing account's runs are cancelled and the panel is repainted from the new store.
     */
    private fun syncConversationStore(token: String?) {
        syncClientBase()
        // keep the workspace root once known; with no workspace the store is the global one
        if (storeRoot == null) {
            val ws = safeWorkspace()
            if (storeRoot == null) storeRoot = ws?.root ?: "global"
        }
        synchronized(chatSwitchLock) {
            // record once which account the unkeyed conversation history belongs to
            if (getPref("legacyConversationsOwner") == null) {
                setPref("legacyConversationsOwner", getAccountAtOpen() ?: "")
            }

            // A token counts if it is unexpired, or expired but held by signOutHold; otherwise the
            // key is built for the signed-out store.
            val account = if (!token.isNullOrEmpty() && (!isExpired(token) || signOutHold.hold(token))) accountOf(token) else null
            val base = client.baseUrl
            val key = conversationStoreKey(account, base, storeRoot)
            // The first call always goes on, because loaded is false then; later calls switch only
            // when the key differs.
            if (loaded && key == storeKey) return

            // switching accounts: save the conversation on screen, then stop and forget the departing account's runs
            val move = loaded
            if (move) {
                persist()
                // The new value differs from any value captured while the departing store was
                // open.
                accountEpoch.incrementAndGet()
                transcriptCap = null
                // Copies the runs under the lock and cancels them outside it, then removes only
                // those copied, so a run added meanwhile stays.
                val departing = synchronized(runs) { ArrayList(runs.values) }
                departing.forEach { it.cts.cancel() }
                synchronized(runs) { runs.values.removeAll(departing.toSet()) }
                letGoOf(null)
            }
            synchronized(stateLock) {
                loaded = true; storeKey = key; storeBase = base
                // Starts from an empty conversation with a fresh id, which stays if the new store
                // holds nothing.
                convId = newId(); history = CopyOnWriteArrayList()
            }
            // bring across history this account wrote before stores were keyed
            adoptLegacyStore(account)
            val load = loadConversations()
            storeLine = load.trouble
            val last = load.list.firstOrNull()
            if (last != null) {
                val turns = last.turns ?: emptyList()
                // The first stored conversation becomes the one on screen; its id falls back to
                // the fresh one when null.
                CopyOnWriteArrayList(turns).let { h -> synchronized(stateLock) { convId = last.id ?: convId; history = h } }
            }
            // The panel is told only on a move between stores; the first load posts nothing here.
            if (move) {
                post(jobj("type" to "clear", "accountChanged" to true))
                val shown = history
                if (shown.isNotEmpty()) post(jobj("type" to "restore", "turns" to shown))
                sayStoreLine()
                syncRunState()
                // reattach the arriving account's runs off the calling thread
                Bg.run { pickUpRuns() }
            }
        }
    }

    /**
     * Move the unkeyed workspace conversation file into this account's keyed store, once, when the account is the one
     * recorded as its owner and no keyed file exists yet.
     */
    private fun adoptLegacyStore(account: String?) {
        try {
            // A null storeKey means no store has been opened yet.
            if (account.isNullOrEmpty() || storeKey == null) return
            if (account != getPref("legacyConversationsOwner")) return
            val root = storeRoot ?: return
            val dir = getStoreDir()
            val legacy = Paths.get(dir, "conversations", "${hashKey(root)}.json")
            val mine = Paths.get(getConvPath() ?: return)
            // Moves only when the legacy file exists and the keyed one does not, so it never
            // overwrites; any exception is ignored.
            if (Files.exists(legacy) && !Files.exists(mine)) Files.move(legacy, mine)
        } catch (_: Exception) { /* best effort */ }
    }

}
