/*
 * Appends timestamped lines to log.txt under the data directory and never lets its own failures
 * escape. The file location is resolved once; every append runs under one shared lock. error
 * formats the throwable into a single entry, writes it first, and only then notifies the optional
 * onError callback, so a failing callback cannot lose the logged copy.
 */
package com.zenvatix.jetbrains

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Append-only log at `<dataDir>/log.txt`.
 *
 * Any failure while writing is swallowed, because this is the last resort and cannot have its
 * own failure surfaced.
 */
object Log {
    /**
     * Lock held around each append so that lines from threads in this process do not interleave.
     */
    private val gate = Any()
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    /** The side reported to [onError]. */
    private const val SIDE = "extension"

    /** Notified on every [error] with the throwable, the side and where it happened. */
    @Volatile
    var onError: ((Throwable?, side: String, where: String) -> Unit)? = null

    /**
     * Resolved lazily and only once, so if DataDir.path() returns null the first time, path stays
     * null and write silently does nothing from then on.
     */
    val path: Path? by lazy { DataDir.path()?.resolve("log.txt") }

    fun write(message: String) {
        try {
            val p = path ?: return
            // Two spaces separate the millisecond timestamp from the message, and the platform
            // line separator ends the entry.
            val line = "${stamp.format(LocalDateTime.now())}  $message${System.lineSeparator()}"
            synchronized(gate) { Files.write(p, line.toByteArray(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND) }
        } catch (_: Throwable) {
            // This is the fallback path. There is nowhere further to take it.
        }
    }

    fun error(where: String, e: Throwable?) {
        // A null throwable logs as "ERROR [where] (null)"; otherwise the class simple name and
        // message come first, then the full stack trace on the following lines.
        write("ERROR [$where] ${e?.let { "${it::class.java.simpleName}: ${it.message}${System.lineSeparator()}${it.stackTraceToString()}" } ?: "(null)"}")
        // Side effect last, and guarded: the file above is the durable copy, so a failure here
        // must never prevent or corrupt it.
        try {
            onError?.invoke(e, SIDE, where)
        } catch (_: Throwable) {}
    }
}
