/*
 * Mutable holder pairing an optional journaled tool result with its source, which defaults to
 * Done.
 */
package com.zenvatix.jetbrains

internal class JournalAnswer {
    var result: ToolResult? = null
    var from: JournalSource = JournalSource.Done
}
