package com.zenvatix.jetbrains

import com.google.gson.JsonObject

/**
 * The narrow IDE-facing bridge to the webview panel.
 */
interface Panel {
    /** Post one message to the webview panel. */
    fun post(message: JsonObject?)
}
