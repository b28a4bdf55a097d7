/*
 * Bridges WireModel types and Gson. Serialization writes a value's own toJson object, or JSON null
 * for a null value. Deserialization hands asObj of the element to the read function each subclass
 * supplies.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

abstract class WireAdapter<T : WireModel>(private val read: (JsonObject?) -> T) : JsonSerializer<T>, JsonDeserializer<T> {
    override fun serialize(src: T?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        src?.toJson() ?: JsonNull.INSTANCE
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): T = read(asObj(json))
}
