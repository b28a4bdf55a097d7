/*
 * Converts between JSON text, Kotlin values and Gson node trees: parse and parseObject turn text
 * into nodes and turn every parse error into null, while of walks a value recursively into nodes
 * and stringify renders that tree. All rendering goes through the one configured gson, so output
 * never HTML-escapes characters and writes JsonNull members instead of dropping them.
 */
package com.zenvatix.jetbrains

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/**
 * Json - small helpers over Gson's node types (JsonObject, JsonArray,
 * JsonPrimitive, JsonNull) for parsing, building and serializing JSON.
 */
object Json {
    /** Renders without HTML escaping; serializeNulls keeps emitted objects
     *  shaped like the source nodes that built them. */
    val gson: Gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()

    /** Parse text that must be a JSON object. null on invalid/blank/non-object. */
    fun parseObject(text: String?): JsonObject? {
        if (text.isNullOrBlank()) return null
        return try {
            // A well-formed array or primitive at the top level is rejected by the takeIf, so
            // callers get null both for bad text and for the wrong shape.
            JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: Exception) {
            null
        }
    }

    /** Parse arbitrary JSON text. null on invalid/blank input. */
    fun parse(text: String?): JsonElement? {
        if (text.isNullOrBlank()) return null
        return try {
            JsonParser.parseString(text)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Convert an arbitrary model into a Gson node tree. A JsonElement passes
     * through untouched; Maps, Iterables and arrays become JsonObject/JsonArray;
     * strings, numbers, booleans and chars become JsonPrimitive; other types
     * are converted through Gson's toJsonTree.
     */
    fun of(value: Any?): JsonElement {
        // Branch order matters: an existing JsonElement is returned as the same instance, not
        // copied. Map keys go through toString, so a null key becomes "null", and keys that
        // stringify alike collapse, with the later entry winning. Primitive arrays such as
        // IntArray are not Array<*> and reach gson.toJsonTree.
        return when (value) {
            null -> JsonNull.INSTANCE
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Char -> JsonPrimitive(value.toString())
            is Map<*, *> -> JsonObject().also { o -> value.forEach { (k, v) -> o.add(k.toString(), of(v)) } }
            is Iterable<*> -> JsonArray().also { a -> value.forEach { a.add(of(it)) } }
            is Array<*> -> JsonArray().also { a -> value.forEach { a.add(of(it)) } }
            else -> gson.toJsonTree(value)
        }
    }

    /** Serialize a model to JSON text (models are converted via [of] first). */
    fun stringify(value: Any?): String = gson.toJson(of(value))
}
