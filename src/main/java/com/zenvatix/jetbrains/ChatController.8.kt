/*
 * ChatController holds the shown conversation, as an id and its turn list, plus the run state of
 * every conversation, and it drives the History picker that opens, renames or deletes saved
 * conversations. The id and turns are swapped together under stateLock. Each switch, rename or
 * delete is serialized under chatSwitchLock and goes ahead only if the account epoch taken when
 * the picker opened still holds. When the user leaves a conversation, its run is parked in
 * leftRuns and restored by syncRunState. Answers go either into the shown history or straight into
 * the store.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Because client is a volatile var, callers always see the backend most recently assigned, with no
 * lock needed.
 */
class ChatController(
    @Volatile private var client: BackendClient,
) {
    /**
     * This list is replaced wholesale rather than cleared. It and convId are only assigned
     * together inside stateLock, so a reader under that lock never pairs one conversation's id
     * with another's turns.
     */
    @Volatile private var history: MutableList<ConversationTurn> = CopyOnWriteArrayList()
    private val stateLock = Any()
    @Volatile private var convId: String = newId()
    /** Changes with the signed-in account, so a dialog opened under one account does not act under another. */
    private val accountEpoch = AtomicInteger(0)
    /** Run state parked by conversations that were switched away from, keyed by conversation id. */
    private val leftRuns = HashMap<String, RunState>()
    private val opened = AtomicBoolean(false)
    /** Conversations whose run was cut off by a restart. */
    private val interrupted = HashSet<String>()
    /**
     * Switches, renames and deletes run inside this monitor. Store and leftRuns work nests under
     * it, so two picker actions cannot interleave.
     */
    private val chatSwitchLock = Any()

    /**
     * The result of reading the conversation store. `writable` is false when the
     * store could not be read, so it must not be written back; `trouble` carries
     * the reason, if any, so callers can tell the user.
     */
    private class LoadedStore(
        val list: MutableList<StoredConversation>,
        val writable: Boolean,
        val trouble: String?,
    )

    /** Open, rename or delete a past conversation chosen from a picker. */
    private fun openHistory() {
        // The shown conversation is persisted before the store is read, so the list offered below
        // reflects its latest turns.
        persist()
        // Every later write compares against this snapshot. A sign-out or sign-in while the
        // dialogs are open bumps the epoch, and the action is then refused rather than applied
        // under the other account.
        val epoch = accountEpoch.get()
        val read = loadConversations()
        val convs = read.list
        val writable = read.writable
        val trouble = read.trouble
        tellStore(trouble)
        firstAwait()
        // An unreadable store blocks every action, because each one would write the store back.
        if (!writable) {
            notify("ZenvaTix: $trouble", MessageIcon.Warning)
            return
        }
        if (convs.isEmpty()) {
            if (trouble != null) notify("ZenvaTix: $trouble", MessageIcon.Warning)
            else notify("ZenvaTix: no saved conversations yet", MessageIcon.Info)
            return
        }
        // This formatter gives a short date and a medium time, in the machine's zone.
        val whenSaved = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.MEDIUM)
            .withZone(ZoneId.systemDefault())
        // As an example, an untitled entry with three turns is labelled "Chat · <saved time> · 3
        // turns". Null turns count as 0.
        val items = convs.map { c ->
            val name = if (c.title.isNullOrEmpty()) "Chat" else c.title
            "$name  \u00b7  ${whenSaved.format(Instant.ofEpochMilli(c.updatedAt))}  \u00b7  ${c.turns?.size ?: 0} turns"
        }
        val picked = promptChoice("History", "Open a past conversation:", items, items.firstOrNull()) ?: return
        // The choice is mapped back to its entry by label. Two identical labels resolve to the
        // first entry.
        val idx = items.indexOf(picked)
        if (idx < 0 || idx >= convs.size) return

        val actOpen = "Open"
        val actRename = "Rename\u2026"
        val actDelete = "Delete"
        val accountChanged = "the account changed while History was open (a sign-out, or another sign-in), so it was left as it was."
        // A chat with a working run can be opened or renamed, but not deleted.
        val working = runWorking(convs[idx].id)
        val actions = ArrayList<String>()
        actions.add(actOpen)
        actions.add(actRename)
        if (!working) actions.add(actDelete)
        val shownTitle = if (convs[idx].title.isNullOrEmpty()) "Chat" else convs[idx].title
        val action = promptChoice(
            "History",
            "\u201c$shownTitle\u201d \u2014 what would you like to do?" +
                (if (working) "\n\nA run is still working in this chat \u2014 stop it or wait for it to finish, then delete." else ""),
            actions, actOpen,
        ) ?: return

        if (action == actRename) {
            // Cancel, an empty name or an all-space name ends the rename with nothing written.
            var newTitle = promptText("Rename conversation", "Conversation name", convs[idx].title ?: "Chat")?.trim()
            if (newTitle.isNullOrBlank()) return
            // As an example, a 75-character name keeps only its first 60 characters.
            if (newTitle.length > 60) newTitle = newTitle.substring(0, 60)
            val title = newTitle
            val renameId = convs[idx].id
            var changed = false
            var renamed: String? = null
            synchronized(chatSwitchLock) {
                if (epoch != accountEpoch.get()) {
                    changed = true
                } else {
                    renamed = underStoreLock {
                        // The store is re-read under its lock and the entry is found by id in that
                        // fresh list. Changes made since the picker opened are therefore kept, and
                        // the stale convs list is never written.
                        val now = loadConversations()
                        tellStore(now.trouble)
                        if (!now.writable) {
                            return@underStoreLock now.trouble
                                ?: "Your conversations could not be saved just now \u2014 the folder they are kept in could not be written, or another editor window held the file. This chat is still here; it is saved once saving works again."
                        }
                        val target = now.list.firstOrNull { it.id == renameId } ?: return@underStoreLock null
                        target.title = title
                        if (saveConversations(now.list)) null
                        else "Your conversations could not be saved just now \u2014 the folder they are kept in could not be written, or another editor window held the file. This chat is still here; it is saved once saving works again."
                    }
                }
            }
            // The account-change refusal is checked first. Only then is a store failure reported,
            // through renamed carrying its message.
            if (changed) {
                notify("ZenvaTix: the conversation was not renamed \u2014 $accountChanged", MessageIcon.Warning)
                return
            }
            if (renamed != null) {
                notify("ZenvaTix: the conversation was not renamed \u2014 $renamed", MessageIcon.Warning)
                return
            }
            notify("ZenvaTix: renamed to \u201c$title\u201d", MessageIcon.Info)
            return
        }

        if (action == actDelete) {
            val doomed = convs[idx]
            // This block yields the warning to show, or null on success. The notification is
            // raised only after the lock is released.
            val refused: String? = synchronized(chatSwitchLock) {
                if (epoch != accountEpoch.get()) {
                    "ZenvaTix: the conversation was not deleted \u2014 $accountChanged"
                } else if (runWorking(doomed.id)) {
                    "ZenvaTix: A run is still working in this chat \u2014 stop it or wait for it to finish, then delete."
                } else {
                    // Re-read the store under its lock so the delete applies to its latest state.
                    val deleted = underStoreLock {
                        val now = loadConversations()
                        tellStore(now.trouble)
                        if (!now.writable) {
                            return@underStoreLock now.trouble
                                ?: "Your conversations could not be saved just now \u2014 the folder they are kept in could not be written, or another editor window held the file. This chat is still here; it is saved once saving works again."
                        }
                        // If no entry matched, the conversation is already gone, and the result is
                        // null as if it had been deleted.
                        if (!now.list.removeAll { it.id == doomed.id }) return@underStoreLock null
                        if (saveConversations(now.list)) null
                        else "Your conversations could not be saved just now \u2014 the folder they are kept in could not be written, or another editor window held the file. This chat is still here; it is saved once saving works again."
                    }
                    if (deleted != null) {
                        "ZenvaTix: the conversation was not deleted \u2014 $deleted"
                    } else {
                        // The appliance call runs on Bg, with the id copied into a local. This
                        // keeps the network request from holding chatSwitchLock.
                        if (epoch == accountEpoch.get()) {
                            val gone = doomed.id
                            Bg.run { forgetOnAppliance(gone) }
                        }
                        // Deleting the shown conversation starts a fresh chat with saveCurrent
                        // false, so the deleted one is not persisted again. The nested
                        // synchronized on chatSwitchLock re-enters, because JVM monitors are
                        // reentrant.
                        if (doomed.id == convId) newChat(false)
                        null
                    }
                }
            }
            if (refused != null) {
                notify(refused, MessageIcon.Warning)
                return
            }
            notify("ZenvaTix: conversation deleted", MessageIcon.Info)
            return
        }

        var opened = false
        synchronized(chatSwitchLock) {
            if (epoch == accountEpoch.get()) {
                val chosen = convs[idx]
                // Park the run of the conversation being left, so switching back restores it.
                val leaving = convId
                // The outgoing conversation's run, if any, is parked under its id so that
                // switching back can restore it.
                val left = runFor(leaving)
                if (left != null) synchronized(leftRuns) { leftRuns[leaving] = left }
                // Copying into a new CopyOnWriteArrayList keeps the stored entry's list from being
                // shared with the live history. Null turns become empty.
                val turns: MutableList<ConversationTurn> = CopyOnWriteArrayList(chosen.turns ?: emptyList())
                synchronized(stateLock) {
                    // A stored entry with a null id gets a fresh one.
                    convId = chosen.id ?: newId()
                    history = turns
                }
                // The panel is given the turns first, and the run state for the new id follows.
                post(jobj("type" to "restore", "turns" to turns))
                syncRunState()
                opened = true
            }
        }
        if (!opened) {
            notify("ZenvaTix: the conversation was not opened \u2014 $accountChanged", MessageIcon.Warning)
        }
    }

    /** Ask the appliance to delete a conversation; a refusal is only logged. */
    private fun forgetOnAppliance(conv: String?) {
        // A false result from the backend is only logged. Nothing is retried, and the local
        // deletion stands.
        if (!client.deleteConversation(conv)) Log.write("history: the appliance did not confirm deleting a conversation")
    }

    /** "New chat": optionally persist the current conversation, park its run and start a fresh id. */
    private fun newChat(saveCurrent: Boolean = true) {
        synchronized(chatSwitchLock) {
            if (saveCurrent) persist()
            // Park this chat's state like any other switch, or switching back
            // finds its run gone and its question orphaned.
            val old = convId
            runFor(old)?.let { synchronized(leftRuns) { leftRuns[old] = it } }
            synchronized(stateLock) { convId = newId(); history = CopyOnWriteArrayList() }
            post(jobj("type" to "clear"))
            syncRunState()
        }
    }

    /**
     * Bring the panel in line with the shown conversation's run: whether it is
     * running, any wait on the person, queued follow-ups, and follow-ups left
     * over from a parked run that is no longer the live one.
     */
    private fun syncRunState() {
        // convId is read once, so every message posted below concerns the same conversation even
        // if a switch happens meanwhile.
        val conv = convId
        val r = runFor(conv)
        val pending = r?.pending
        val question = r?.question
        val offer = r?.offer
        // The Stop pill is live ONLY while a turn runs: a parked question,
        // resume offer or pending approval is a wait on the person, not a turn.
        val waitsOnPerson = r != null && (pending != null || question != null || offer != null)
        // For example, a live run holding a question posts running false, and a live run with no
        // pending, question or offer posts true.
        post(jobj("type" to "running", "value" to (r != null && !waitsOnPerson)))
        // Only report an interruption by restart when there is no live run to contradict it.
        val wasInterrupted = synchronized(interrupted) { r == null && interrupted.contains(conv) }
        if (wasInterrupted) post(jobj("type" to "interruptedByRestart"))
        if (r != null && pending != null) post(jobj("type" to "pending", "approval" to pending))
        if (r != null && question != null) post(jobj("type" to "question", "question" to question))
        if (r != null && offer != null) post(jobj("type" to "resumeOffer", "runId" to offer))
        // A server restart in flight: the card gets the reassuring line instead
        // of showing nothing while the task is alive.
        if (r != null && isWaiting(conv))
            post(jobj("type" to "serverWait", "on" to true, "text" to "The server is restarting \u2014 this task will continue."))
        // Follow-ups queued while this conversation ran: the card shows their
        // rows again when you switch back.
        if (r != null) {
            val rows = JsonArray()
            // Deep copies are taken under the run's waiting lock, so posting happens on copies
            // that later changes cannot touch.
            synchronized(r.waiting) { r.waiting.forEach { rows.add(it.deepCopy()) } }
            if (rows.size() > 0) post(jobj(
                "type" to "followRows", "rows" to rows,
                "held" to r.stopRequested))
        }
        // A parked run that is no longer the live one: its unread follow-ups
        // are handed back to the person instead of being lost.
        val gone = synchronized(leftRuns) { leftRuns.remove(conv) }?.takeIf { it !== r }
        val handBack = ArrayList<String>()
        if (gone != null) synchronized(gone.waiting) {
            // A follow-up counts as unread unless "read" is exactly true, so a missing flag is
            // handed back.
            handBack.addAll(gone.waiting.filter { bool(it, "read") != true }.map { str(it, "text") })
            gone.waiting.clear()
        }
        // Best effort: a torn store must not block syncing the panel.
        try {
            underStoreLock {
                // Follow-ups the stored conversation already carries as turns are not handed back.
                val stored = loadConversations().list.firstOrNull { it.id == conv }
                // Each stored turn removes one matching text. For example, two identical unread
                // follow-ups against one stored turn with that text leave one to hand back.
                stored?.turns?.forEach { turn -> handBack.remove(turn.text) }
            }
        } catch (_: Exception) {}
        if (handBack.isNotEmpty()) post(jobj("type" to "handBack", "texts" to handBack))
    }

    /**
     * Append an answer to the shown conversation's history and persist it.
     * With [onlyIf], nothing is recorded unless that conversation is still shown.
     */
    private fun recordAnswer(
        answer: String?, extra: JsonObject? = null,
        meta: JsonObject? = null, onlyIf: String? = null,
    ): Boolean {
        // A null answer is stored as an empty string.
        val text = answer ?: ""
        val conv: String
        val turns: List<ConversationTurn>
        val path: String
        synchronized(stateLock) {
            val shown = convId
            // On a mismatch, history is untouched and false tells recordAnswerFor to write to the
            // store instead.
            if (onlyIf != null && onlyIf != shown) return false
            var h = history
            h.add(withReceipt(ConversationTurn("assistant", storedAnswer(text)), extra, meta, shown))
            // Keep only the latest 16 turns.
            if (h.size > 16) {
                // For example, 17 turns drop 1 and keep the latest 16, in a new list that replaces
                // history. Up to 16, the turn is appended in place.
                h = CopyOnWriteArrayList(h.drop(h.size - 16))
                history = h
            }
            conv = shown
            turns = h
            path = getConvPath()
        }
        // Persisting happens outside stateLock, using the id, turns and path captured together
        // inside it.
        persist(conv, turns, path)
        return true
    }

    /**
     * Record a run's answer into its conversation, even when the user switched
     * away while it ran: into the shown history when it is still shown, else
     * straight into the store.
     */
    private fun recordAnswerFor(
        conv: String?, answer: String?,
        extra: JsonObject? = null, meta: JsonObject? = null,
    ) {
        // The check on convId here is taken without the lock. recordAnswer repeats it under
        // stateLock via onlyIf, and if a switch happened in between, the answer goes to the store
        // path below.
        if (conv != null && conv == convId &&
            recordAnswer(answer, extra, meta, onlyIf = conv)) return
        try {
            underStoreLock {
                val now = loadConversations()
                val target = now.list.firstOrNull { it.id == conv }
                // Nothing is written when the store is unwritable, when conv is null, or when no
                // entry has that id. On this path the turn list is not trimmed to 16.
                if (now.writable && target != null && conv != null) {
                    val turn = withReceipt(ConversationTurn("assistant", storedAnswer(answer ?: "")), extra, meta, conv)
                    // A new list is built and assigned, rather than appended to the stored one in
                    // place.
                    target.turns = (target.turns.orEmpty() + turn).toMutableList()
                    saveConversations(now.list)
                }
            }
        } catch (_: Exception) { /* best effort */ }
    }
}
