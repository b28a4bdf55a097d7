/* Stand-in for the IntelliJ Platform's Logger: lines on standard error, the way the IDE's log reads. */
package com.intellij.openapi.diagnostic

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class Logger private constructor(private val category: String) {
    fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

    private fun log(level: String, message: String, t: Throwable?) {
        System.err.println("${LocalDateTime.now().format(STAMP)} $level - $category - $message")
        t?.printStackTrace()
    }

    companion object {
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")

        @JvmStatic
        fun getInstance(cls: Class<*>) = Logger("#" + cls.name)
    }
}
