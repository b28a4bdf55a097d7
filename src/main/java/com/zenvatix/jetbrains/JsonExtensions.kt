/*
 * Null-tolerant readers and builders over Gson nodes: jobj and jarr build through Json.of, and
 * every typed getter on a JsonObject funnels through at and then one of the asText, asBool or
 * asNumber coercions. Because receivers are nullable, lookups chain across missing levels, such as
 * obj("a").int("b"), and yield null instead of throwing; the default overloads only replace that
 * null.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** Build a JsonObject from key/value pairs; values are converted via [Json.of]. */
fun jobj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().also { o -> pairs.forEach { (k, v) -> o.add(k, Json.of(v)) } }

/** Build a JsonArray from items; values are converted via [Json.of]. */
fun jarr(vararg items: Any?): JsonArray =
    JsonArray().also { a -> items.forEach { a.add(Json.of(it)) } }

/** Raw child element at [key]; a JSON null is treated as absent. */
fun JsonObject?.at(key: String): JsonElement? {
    if (this == null) return null
    // A missing key and an explicit JSON null both end up as null here, which is why present and
    // every getter treat them alike.
    val element = get(key) ?: return null
    return if (element.isJsonNull) null else element
}

/** String value (numbers and booleans are stringified); null when absent. */
fun JsonObject?.str(key: String): String? = at(key).asText()

/** String value; [default] when absent. */
fun JsonObject?.str(key: String, default: String): String = str(key) ?: default

/** Child object; null when absent or not an object. */
fun JsonObject?.obj(key: String): JsonObject? = at(key)?.takeIf { it.isJsonObject }?.asJsonObject

/** Child array; null when absent or not an array. */
fun JsonObject?.arr(key: String): JsonArray? = at(key)?.takeIf { it.isJsonArray }?.asJsonArray

/** Boolean value; null when absent. */
fun JsonObject?.bool(key: String): Boolean? = at(key).asBool()

/** Boolean value; [default] when absent. */
fun JsonObject?.bool(key: String, default: Boolean): Boolean = bool(key) ?: default

/** Int value (numbers and numeric strings); null when absent. */
fun JsonObject?.int(key: String): Int? = at(key).asNumber()?.toInt()

/** Int value; [default] when absent. */
fun JsonObject?.int(key: String, default: Int): Int = int(key) ?: default

/** Long value (numbers and numeric strings); null when absent. */
fun JsonObject?.long(key: String): Long? = at(key).asNumber()?.toLong()

/** Double value (numbers and numeric strings); null when absent. */
fun JsonObject?.double(key: String): Double? = at(key).asNumber()?.toDouble()

/** True when [key] exists and is not JSON null. */
fun JsonObject?.present(key: String): Boolean = at(key) != null

/** JSON element as text: primitives via getAsString; null/object/array -> null. */
fun JsonElement?.asText(): String? =
    this?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString

/** JSON element as a boolean; null when not a true/false value. */
fun JsonElement?.asBool(): Boolean? =
    this?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
        when {
            // Only the exact lowercase strings "true" and "false" convert; "TRUE", "yes" or the
            // number 1 all give null.
            p.isBoolean -> p.asBoolean
            p.isString -> when (p.asString) {
                "true" -> true
                "false" -> false
                else -> null
            }
            else -> null
        }
    }

/** JSON element as a number; null when not numeric. */
fun JsonElement?.asNumber(): Number? =
    this?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p ->
        when {
            // A numeric primitive keeps Gson's own Number, which the int, long and double getters
            // then narrow or widen.
            p.isNumber -> p.asNumber
            // Numeric strings are parsed as Double, so the int getter truncates them: "12.9" gives
            // 12.9 and then 12, and "1e3" gives 1000. Non-numeric strings such as "abc" give null.
            p.isString -> p.asString.toDoubleOrNull()
            else -> null
        }
    }

/** JSON element as an object; null otherwise. */
fun JsonElement?.asObj(): JsonObject? = this?.takeIf { it.isJsonObject }?.asJsonObject

/** JSON element as an array; null otherwise. */
fun JsonElement?.asArr(): JsonArray? = this?.takeIf { it.isJsonArray }?.asJsonArray

/** Non-null object elements; safe on null. */
fun JsonArray?.objects(): List<JsonObject> = this?.mapNotNull { it.asObj() } ?: emptyList()

/** Non-null text elements; safe on null. */
fun JsonArray?.strings(): List<String> = this?.mapNotNull { it.asText() } ?: emptyList()

/** Deep-independent copy of an object. */
fun JsonObject.copy(): JsonObject = deepCopy()

// The same readers in the two-argument form the callers use; their JVM names keep them apart from
// the extensions above.
@JvmName("strOf") fun str(o: JsonObject?, key: String): String? = o.str(key)
@JvmName("objOf") fun obj(o: JsonObject?, key: String): JsonObject? = o.obj(key)
@JvmName("arrOf") fun arr(o: JsonObject?, key: String): JsonArray? = o.arr(key)
@JvmName("boolOf") fun bool(o: JsonObject?, key: String): Boolean? = o.bool(key)
@JvmName("atOf") fun at(o: JsonObject?, key: String): JsonElement? = o.at(key)
@JvmName("presentOf") fun present(o: JsonObject?, key: String): Boolean = o.present(key)
@JvmName("asObjOf") fun asObj(e: JsonElement?): JsonObject? = e.asObj()
@JvmName("asArrOf") fun asArr(e: JsonElement?): JsonArray? = e.asArr()
@JvmName("objectsOf") fun objects(a: JsonArray?): List<JsonObject> = a.objects()
