/*
 * Holds one conversation turn and converts it to and from a Gson JsonObject using snake_case keys.
 * The Wire adapter named in @JsonAdapter makes Gson read through the companion's fromJson, and
 * toJson writes the object back.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter

/**
 * One turn of a conversation, read from and written to its snake_case wire form.
 * Optional ids are only written when set.
 */
@JsonAdapter(ConversationTurn.Wire::class)
class ConversationTurn : WireModel {
    var role: String? = null
    var text: String? = null
    var clientTurnId: String? = null
    var assistantTurnId: String? = null
    var transcript: String? = null
    var userTurnId: String? = null
    var transcriptMode: String? = null
    var runId: String? = null
    /** A turn shown for now only, never filed; not part of the wire form. */
    var transient: Boolean = false
    constructor()

    constructor(role: String?, text: String?) {
        this.role = role
        this.text = text
    }

    /**
     * role and text are always written, even when null; the six id and mode fields are added only
     * when set, so an unset field has no key at all.
     */
    override fun toJson() = JsonObject().apply {
        add("role", Json.of(role))
        add("text", Json.of(text))
        putUnlessNull("client_turn_id", clientTurnId)
        putUnlessNull("assistant_turn_id", assistantTurnId)
        putUnlessNull("transcript", transcript)
        putUnlessNull("user_turn_id", userTurnId)
        putUnlessNull("transcript_mode", transcriptMode)
        putUnlessNull("run_id", runId)
    }

    /**
     * Wire hands each parsed object to fromJson, so Gson uses the same key mapping as the
     * companion.
     */
    class Wire : WireAdapter<ConversationTurn>({ fromJson(it) })

    companion object {
        // Reads the same snake_case keys that toJson writes, building the turn from role and text
        // first and then setting the optional fields.
        fun fromJson(o: JsonObject?) = ConversationTurn(str(o, "role"), str(o, "text")).also {
            it.clientTurnId = str(o, "client_turn_id")
            it.assistantTurnId = str(o, "assistant_turn_id")
            it.transcript = str(o, "transcript")
            it.userTurnId = str(o, "user_turn_id")
            it.transcriptMode = str(o, "transcript_mode")
            it.runId = str(o, "run_id")
        }
    }
}
