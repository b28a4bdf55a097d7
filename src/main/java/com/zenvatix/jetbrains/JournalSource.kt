package com.zenvatix.jetbrains

/** Where a journaled result came from. */
internal enum class JournalSource { Done, Intent, NoRecord }
