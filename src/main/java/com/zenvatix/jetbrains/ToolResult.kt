/*
 * Holds one tool call's observation text and success flag and converts them to a Gson JsonObject.
 * The @JsonAdapter annotation makes Gson use Wire for this class, and Wire is built with fromJson
 * for reading objects back.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter

/**
 * Result of one tool call: an observation text and a success flag.
 */
@JsonAdapter(ToolResult.Wire::class)
class ToolResult(
    var observation: String? = null,
    var success: Boolean = false,
) : WireModel {

    override fun toJson(): JsonObject {
        val o = JsonObject()
        o.add("observation", Json.of(observation))
        o.add("success", Json.of(success))
        return o
    }

    companion object {
        fun fromJson(o: JsonObject?) = ToolResult(
            observation = o.str("observation"),
            success = o.bool("success", false),
        )
    }

    class Wire : WireAdapter<ToolResult>({ fromJson(it) })
}
