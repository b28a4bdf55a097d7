/*
 * Lists the capability tokens the client advertises, both as strings and as a JSON array built
 * from that same list.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray

/** Capability tokens this client advertises. */
object ClientCapabilities {
    val all: List<String>
        get() = listOf("resume_v1", "redelivery_v1", "privileged_ask_v1", "ask_user_v1", "approval_mode_v1", "outside_write_v1")

    val json: JsonArray
        get() = Json.of(all).asJsonArray
}
