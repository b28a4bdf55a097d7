/*
 * A loop event, kind plus an uninterpreted payload, with hand-written JSON conversion in both
 * directions.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter

/** One loop event: its kind and its raw payload. */
@JsonAdapter(LoopEvent.Wire::class)
class LoopEvent : WireModel {
    var kind: String? = null

    var payload: JsonElement? = null

    override fun toJson(): JsonObject {
        val o = JsonObject()
        // Both keys are written through Json.of even when null, unlike the putUnlessNull fields of
        // other models.
        o.add("kind", Json.of(kind))
        o.add("payload", Json.of(payload))
        return o
    }

    companion object {
        fun fromJson(o: JsonObject?): LoopEvent {
            val m = LoopEvent()
            m.kind = o.str("kind")
            // The payload element is kept as read and never inspected here.
            m.payload = o.at("payload")
            return m
        }
    }

    class Wire : WireAdapter<LoopEvent>({ fromJson(it) })
}
