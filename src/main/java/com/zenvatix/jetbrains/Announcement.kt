package com.zenvatix.jetbrains

import com.google.gson.JsonElement

/**
 * One entry from the appliance's `announcements` array: a [kind] and its
 * optional [payload].
 */
data class Announcement(var kind: String? = null, var payload: JsonElement? = null)
