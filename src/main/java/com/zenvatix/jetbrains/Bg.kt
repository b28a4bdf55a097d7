/*
 * Submits callbacks to IntelliJ's shared application executor and scheduled executor. `run`,
 * `later` and `every` pass their work through a catch that drops cancellation and logs any other
 * throwable, so a failure never reaches the executor. `call` leaves failures in its future for the
 * caller to observe through `get()`. The returned futures let callers cancel work that has not
 * started, or cancel the later runs of a recurring job.
 */
package com.zenvatix.jetbrains

import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs work on IntelliJ's application executors.
 *
 * [run], [later] and [every] swallow a [CancellationException] and log any
 * other `Throwable` instead of letting it escape; [call] passes failures on
 * through its future.
 */
object Bg {

    /**
     * Run [work] on the application executor and hand back a handle that can
     * be cancelled, awaited, or ignored.
     */
    fun run(work: () -> Unit): Future<*> {
        val task = Runnable {
            try {
                work()
            } catch (e: CancellationException) {
                // Cancellation is not an error.
            } catch (t: Throwable) {
                // Logged here because callers of `run` often ignore the returned future, so a
                // failure kept only inside it would never be seen.
                Log.error("background", t)
            }
        }
        return AppExecutorUtil.getAppExecutorService().submit(task)
    }

    /**
     * Run [work] on the application executor and hand back its result as a
     * future; a failure surfaces from the future's `get()`.
     */
    fun <T> call(work: () -> T): Future<T> {
        // No catch here: a thrown exception is stored in the future and rethrown from `get()`
        // wrapped in an ExecutionException.
        val task = Callable<T> { work() }
        return AppExecutorUtil.getAppExecutorService().submit(task)
    }

    /**
     * Do [work] once, [ms] from now (at once for a negative [ms]). Returns the
     * handle so it can be cancelled before it fires.
     */
    fun later(ms: Long, work: () -> Unit): ScheduledFuture<*> =
        AppExecutorUtil.getAppScheduledExecutorService().schedule(
            Runnable { guard(work) },
            maxOf(ms, 0L),
            TimeUnit.MILLISECONDS,
        )

    /**
     * Do [work] every [ms]. A `fixed-delay` schedule, not `fixed-rate`: a job
     * that runs slower than its period gets spaced by [ms] instead of firing
     * back-to-back to "catch up". Guarded, since a thrown `Throwable` would
     * end the recurrence.
     */
    fun every(ms: Long, work: () -> Unit): ScheduledFuture<*> =
        AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
            { guard(work) }, ms, ms, TimeUnit.MILLISECONDS,
        )

    /**
     * Shared by `later` and `every`, so a failing run is logged under its own label and a
     * recurring job keeps its schedule after one run throws.
     */
    private fun guard(work: () -> Unit) {
        try {
            work()
        } catch (e: CancellationException) {
            // same swallow as run() — nothing here wants the cancellation
        } catch (t: Throwable) {
            Log.error("background timer", t)
        }
    }
}
