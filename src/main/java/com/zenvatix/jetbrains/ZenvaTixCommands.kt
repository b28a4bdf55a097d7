/*
 * Declares the UI command interface and the typed IntelliJ user-data key under which an
 * implementation is stored for other plugin code to fetch.
 */
package com.zenvatix.jetbrains

import com.intellij.openapi.util.Key

/** Commands the UI exposes to the rest of the plugin, looked up through [KEY]. */
interface ZenvaTixCommands {
    /** Opens the chat. */
    fun openChat()

    companion object {
        val KEY: Key<ZenvaTixCommands> = Key.create("com.zenvatix.jetbrains.ZenvaTixCommands")
    }
}
