/*
 * Shared helper for the models' toJson methods, dropping only null optional values from output.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject

/** Adds [value] under [key] through [Json.of], or leaves the key out entirely when it is `null`. */
internal fun JsonObject.putUnlessNull(key: String, value: Any?) {
    if (value != null) add(key, Json.of(value))
}
