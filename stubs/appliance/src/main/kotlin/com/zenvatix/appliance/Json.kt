/*
 * Stand-in for the appliance (the AI agent server the plug-in talks to): the small JSON helpers
 * its other files share, over gson trees.
 */
package com.zenvatix.appliance

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** Any plain Kotlin value (string, number, boolean, list, map, tree, null) as a JSON tree. */
internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), json(x)) } }
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(json(it)) } }
    else -> JsonPrimitive(v.toString())
}

/** An object of the given pairs; null values are left out. */
internal fun jo(vararg p: Pair<String, Any?>): JsonObject =
    JsonObject().also { o -> p.forEach { (k, v) -> if (v != null) o.add(k, json(v)) } }

internal fun parse(text: String?): JsonElement? =
    try { if (text.isNullOrBlank()) null else JsonParser.parseString(text) } catch (_: Exception) { null }

internal fun JsonObject?.str(k: String): String? =
    this?.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

internal fun JsonObject?.bool(k: String): Boolean? =
    this?.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean

internal fun JsonObject?.long(k: String): Long? =
    this?.get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asLong

internal fun JsonObject?.obj(k: String): JsonObject? = this?.get(k)?.takeIf { it.isJsonObject }?.asJsonObject

internal fun JsonObject?.arr(k: String): JsonArray? = this?.get(k)?.takeIf { it.isJsonArray }?.asJsonArray

internal fun JsonArray?.strings(): List<String> =
    this?.mapNotNull { if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asString else null } ?: emptyList()
