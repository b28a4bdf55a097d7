/* Stand-in for the IntelliJ Platform's shared application executors (daemon threads). */
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object AppExecutorUtil {
    private val n = AtomicInteger()
    private fun threads(name: String) = ThreadFactory { r ->
        Thread(r, "$name ${n.incrementAndGet()}").apply { isDaemon = true }
    }
    private val pool: ExecutorService = Executors.newCachedThreadPool(threads("ApplicationImpl pooled thread"))
    private val scheduled: ScheduledExecutorService = Executors.newScheduledThreadPool(2, threads("scheduled"))

    @JvmStatic
    fun getAppExecutorService(): ExecutorService = pool

    @JvmStatic
    fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled
}
