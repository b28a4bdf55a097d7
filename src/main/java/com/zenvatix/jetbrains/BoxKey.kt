/*
 * Holds a key record, a signing flag with a key id and public PEM, and maps it to and from a JSON
 * object with snake_case field names. The `JsonAdapter` annotation points Gson at `Wire`, which
 * builds instances through `fromJson`.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(BoxKey.Wire::class)
class BoxKey : WireModel {
    var signing: Boolean = false
    var keyId: String? = null
    var publicPem: String? = null

    override fun toJson(): JsonObject = JsonObject().apply {
        add("signing", Json.of(signing)); add("key_id", Json.of(keyId))
        add("public_pem", Json.of(publicPem))
    }
    companion object {
        fun fromJson(o: JsonObject?): BoxKey {
            val k = BoxKey()
            // A missing `signing` field reads as false.
            k.signing = o.bool("signing", false)
            k.keyId = o.str("key_id")
            k.publicPem = o.str("public_pem")
            return k
        }
    }
    class Wire : WireAdapter<BoxKey>({ fromJson(it) })
}
