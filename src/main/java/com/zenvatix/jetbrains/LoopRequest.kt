/*
 * Request body for a loop call. Construction sets working defaults, toJson always writes the core
 * settings and writes optional ones only when non-null, and fromJson restores a request. For
 * fields with non-null defaults it tells an absent key from a present one, so round-tripping a
 * default-built request keeps its defaults.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter

/** The request body for a loop call. */
@JsonAdapter(LoopRequest.Wire::class)
class LoopRequest : WireModel {
    var message: String? = null

    /**
     * Default used when the incoming JSON has no max_iterations; the int helper falls back to it.
     */
    var maxIterations: Int = 8

    var approvalMode: String? = "ask"

    var supervisorMode: Boolean = false

    var verbose: Boolean = true

    var clientTools: Boolean = true

    /** Which local tool groups this client implements. */
    var clientMachineTools: List<String>? = LocalToolExecutor.MACHINE_TOOLS.toList()

    /**
     * Evaluated once per new instance, so each request records the OS reported at construction.
     */
    var clientOs: String? = BackendClient.clientOs()

    /** Omitted from the body when `null`. */
    var model: String? = null

    var images: List<String>? = null

    var responseFormat: String? = null

    var context: LoopContext? = null

    var clientTurnId: String? = null

    var parentTurnId: String? = null

    var conversationStart: Boolean? = null

    override fun toJson(): JsonObject {
        val o = JsonObject()
        o.add("message", Json.of(message))
        o.add("max_iterations", Json.of(maxIterations))
        o.add("approval_mode", Json.of(approvalMode))
        o.add("supervisor_mode", Json.of(supervisorMode))
        o.add("verbose", Json.of(verbose))
        o.add("client_tools", Json.of(clientTools))
        o.putUnlessNull("client_machine_tools", clientMachineTools)
        // Written even when null, unlike model and the fields after it.
        o.add("client_os", Json.of(clientOs))
        o.putUnlessNull("model", model)
        o.putUnlessNull("images", images)
        o.putUnlessNull("response_format", responseFormat)
        o.putUnlessNull("context", context?.toJson())
        o.putUnlessNull("client_turn_id", clientTurnId)
        o.putUnlessNull("parent_turn_id", parentTurnId)
        o.putUnlessNull("conversation_start", conversationStart)
        return o
    }

    companion object {
        fun fromJson(o: JsonObject?): LoopRequest {
            val r = LoopRequest()
            // A null object yields a request with all constructor defaults.
            o ?: return r
            // Keys that are absent keep the defaults above; present ones override them, even with null.
            if (o.has("message")) r.message = o.str("message")
            r.maxIterations = o.int("max_iterations", r.maxIterations)
            if (o.has("approval_mode")) r.approvalMode = o.str("approval_mode")
            r.supervisorMode = o.bool("supervisor_mode", r.supervisorMode)
            r.verbose = o.bool("verbose", r.verbose)
            r.clientTools = o.bool("client_tools", r.clientTools)
            // A present key whose value arr cannot read as an array clears the default list to
            // null, and toJson then leaves the key out.
            if (o.has("client_machine_tools")) {
                r.clientMachineTools = o.arr("client_machine_tools")?.strings()
            }
            if (o.has("client_os")) r.clientOs = o.str("client_os")
            // These fields default to null, so assigning straight from the lookup needs no
            // presence check.
            r.model = o.str("model")
            r.images = o.arr("images")?.strings()
            r.responseFormat = o.str("response_format")
            r.context = o.obj("context")?.let(LoopContext::fromJson)
            r.clientTurnId = o.str("client_turn_id")
            r.parentTurnId = o.str("parent_turn_id")
            // Read without a default, so it stays null when absent and is then omitted on output.
            r.conversationStart = o.bool("conversation_start")
            return r
        }
    }

    class Wire : WireAdapter<LoopRequest>({ fromJson(it) })
}
