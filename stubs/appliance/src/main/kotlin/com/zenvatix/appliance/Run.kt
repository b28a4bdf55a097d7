/*
 * Stand-in for the appliance: one agent run as it is kept in the data folder (runs/<id>.json), so
 * a stopped and restarted stand-in still knows it. The transient fields live only while this
 * process runs: whether a round is being worked on, a requested stop, a slow clause's start, and
 * the SSE connections following the run.
 */
package com.zenvatix.appliance

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.LinkedBlockingQueue

class Run {
    var id = ""
    var owner = ""
    var conv = ""
    var message = ""
    /** The clauses of the message's last line; [next] is the one to work on. */
    var clauses: MutableList<String> = ArrayList()
    var next = 0
    var rounds = 0
    var maxRounds = 8
    var model = ""
    var clientTools = true
    /** The tools the client said it runs (client_machine_tools); null when it named none. */
    var machineTools: MutableList<String>? = null
    var images = 0
    var orgApproval: String? = null
    var transcript = false
    var userTurn = ""
    var assistantTurn = ""
    /** live, awaiting_client_tools, paused, interrupted, finished, stopped or failed. */
    var state = "live"
    var reason: String? = null
    var stopReason: String? = null
    /** The round result the run waits on the client for (its pending_* object), else null. */
    var pending: JsonObject? = null
    /** {path, old, new} of a `patch` clause between its read and its patch round. */
    var patch: JsonObject? = null
    /** Request, approval and question ids already answered, for a repeated continuation. */
    var answered: MutableList<String> = ArrayList()
    var last: JsonObject? = null
    /** The frames since the last meta, replayed to an attach. */
    var frames = JsonArray()
    var trace = JsonArray()
    var notes: MutableList<String> = ArrayList()
    /** Follow-ups: {id, text, client_turn_id, state: queued | taken | withdrawn}. */
    var injects = JsonArray()
    /** Follow-ups taken while nobody followed the stream, announced with the next result. */
    var fresh = JsonArray()
    var steps = JsonArray()
    var ended = 0L
    var acked = false

    @Transient var busy = false
    @Transient var stop = false
    @Transient var slowSince = 0L
    @Transient var listeners: MutableList<LinkedBlockingQueue<JsonObject>> = ArrayList()

    val done: Boolean get() = state == "finished" || state == "stopped" || state == "failed"
}
