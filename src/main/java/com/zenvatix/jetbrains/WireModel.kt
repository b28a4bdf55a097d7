/*
 * Lets values build their own JSON object, which WireAdapter serializes for Gson.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject

/** A value that writes itself as JSON for the panel. */
interface WireModel {
    fun toJson(): JsonObject
}
