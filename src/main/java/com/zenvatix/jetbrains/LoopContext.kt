/*
 * Conversation and editor state sent with a loop request, converted to and from JSON by hand.
 * toJson always writes cap_enforcement but drops null optional fields, and fromJson reads the same
 * keys back.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter

/** The one optional block carrying editor- and conversation-specific state. */
@JsonAdapter(LoopContext.Wire::class)
class LoopContext : WireModel {
    /**
     * Always serialized, even when false, unlike the nullable fields below.
     */
    var capEnforcement: Boolean = false

    var conversationId: String? = null

    var cwd: String? = null

    var projectKey: String? = null

    var projectRules: String? = null

    var clientCaps: List<String>? = null

    override fun toJson(): JsonObject {
        val o = JsonObject()
        o.add("cap_enforcement", Json.of(capEnforcement))
        o.putUnlessNull("conversation_id", conversationId)
        o.putUnlessNull("cwd", cwd)
        o.putUnlessNull("project_key", projectKey)
        o.putUnlessNull("project_rules", projectRules)
        o.putUnlessNull("client_caps", clientCaps)
        return o
    }

    companion object {
        /**
         * Accepts a null object through the nullable-receiver helpers, so every field takes
         * whatever those helpers return for a missing key.
         */
        fun fromJson(o: JsonObject?): LoopContext {
            val m = LoopContext()
            // A missing key gives false, matching the field default.
            m.capEnforcement = o.bool("cap_enforcement", false)
            m.conversationId = o.str("conversation_id")
            m.cwd = o.str("cwd")
            m.projectKey = o.str("project_key")
            m.projectRules = o.str("project_rules")
            val arr = o.arr("client_caps")
            // Whenever arr yields null, clientCaps is null, and toJson then omits the key.
            m.clientCaps = arr?.strings()
            return m
        }
    }

    class Wire : WireAdapter<LoopContext>({ fromJson(it) })
}
