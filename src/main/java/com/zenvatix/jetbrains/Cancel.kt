/*
 * Implements cooperative cancellation around one atomic flag. The first `cancel` trips a latch
 * that wakes `sleep` and `waitFor`, stops any `cancelAfter` watchdog, and runs the registered
 * callbacks once, removing each as it runs. `linked` builds a child from parent tokens through these
 * callbacks, and each link removes itself from its parent once the child cancels.
 */
package com.zenvatix.jetbrains

import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cooperative cancellation: a flag, a latch that sleepers wait on, and
 * one-shot callbacks.
 *
 * **Calling contract:**
 *  - `cancel()` may fire on any thread and again any number of times; only
 *    the first call has an effect.
 *  - A child made by [linked] is cancelled on the thread that cancels a parent.
 *  - `isCancelled` / `onCancel(cb)` are safe from any thread.
 *  - `throwIfCancelled` / [sleep] throw [CancellationException] and belong on
 *    the thread that owns the work.
 */
open class Cancel {
    /**
     * compareAndSet on this flag lets exactly one `cancel` call run the notification steps.
     */
    private val cancelled = AtomicBoolean(false)
    private val callbacks = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Counted down once and never reset, so once cancelled every later wait returns immediately.
     */
    private val latch = CountDownLatch(1)

    /** A scheduled self-cancel from [cancelAfter], re-armed on each call. */
    @Volatile private var timer: ScheduledFuture<*>? = null

    /** `true` once [cancel] has been called. */
    val isCancelled: Boolean get() = cancelled.get()
    @JvmName("isCancelledNow") fun isCancelled(): Boolean = isCancelled

    /**
     * Cancel and notify listeners. Idempotent — the first call wins, later
     * ones are no-ops. Callbacks fire on the cancelling thread and are each
     * wrapped, because one bad listener must not starve the rest or reach
     * whatever called us.
     */
    open fun cancel() {
        if (!cancelled.compareAndSet(false, true)) return
        latch.countDown()
        // Passing false stops a pending watchdog without interrupting one already running.
        timer?.cancel(false)
        for (cb in callbacks) {
            // One-shot: a listener only means something between the state changing
            // and the work noticing. Holding them afterwards is how a long-lived
            // parent [linked] to a finished child leaks. Each is removed before it runs, and
            // only by whichever of this loop and onCancel removes it, so it runs exactly once.
            if (!callbacks.remove(cb)) continue
            // Each callback is caught separately, so one that throws does not prevent the next
            // from running.
            @Suppress("TooGenericExceptionCaught")
            try { cb() } catch (t: Throwable) {}
        }
    }

    /** Throw [CancellationException] if cancelled. Call at loop boundaries. */
    fun throwIfCancelled() {
        if (isCancelled) throw CancellationException("cancelled")
    }

    /**
     * Register a callback for cancellation. Returns a closable that removes
     * the callback when closed.
     */
    fun onCancel(callback: () -> Unit): AutoCloseable {
        callbacks.add(callback)
        if (isCancelled) {
            // Already cancelled — fire now, remove immediately (the callback
            // was never going to be called again).
            if (callbacks.remove(callback)) {
                @Suppress("TooGenericExceptionCaught")
                try { callback() } catch (t: Throwable) {}
            }
        }
        // Always return a stable [AutoCloseable] handle, so callers need not
        // branch on `isCancelled`.
        return AutoCloseable { callbacks.remove(callback) }
    }

    /**
     * Sleep up to [ms] milliseconds, waking immediately on cancellation.
     * Throws [CancellationException] on cancellation. Latch-based, not
     * busy-wait.
     */
    fun sleep(ms: Long) {
        // Zero or a negative wait does not block; it only checks the flag.
        if (ms <= 0) { throwIfCancelled(); return }
        // await returns true only once the latch is down, so a timeout returns normally. Example:
        // sleep(500) cancelled after 100 ms throws at about 100 ms.
        if (latch.await(ms, TimeUnit.MILLISECONDS)) throw CancellationException("cancelled")
    }

    fun sleep(ms: Int) = sleep(ms.toLong())

    /**
     * Wait up to [ms], waking as soon as this is cancelled. Returns `true` if
     * the wait completed without cancellation. Unlike [sleep], this does not
     * throw on cancellation.
     */
    @Throws(InterruptedException::class)
    fun waitFor(ms: Long): Boolean = !latch.await(maxOf(ms, 0L), TimeUnit.MILLISECONDS)

    /**
     * Cancel this after [ms] from now unless it finishes first — a watchdog,
     * re-armed by each call (so it measures INACTIVITY as well as elapsed time
     * if the caller pets it as the work advances).
     */
    fun cancelAfter(ms: Long): Cancel {
        // The earlier watchdog is dropped, so cancelAfter(1000) at 0 ms followed by
        // cancelAfter(1000) at 800 ms fires at 1800 ms.
        timer?.cancel(false)
        // No watchdog is armed on a token that is already cancelled.
        if (!isCancelled) timer = Bg.later(ms) { cancel() }
        return this
    }

    companion object {
        /** Never cancelled — for tasks without explicit cancellation. */
        val NONE = object : Cancel() {
            // With `cancel` a no-op, NONE's flag never turns true, so its callbacks never run and
            // its waits always run to their full length.
            override fun cancel() { /* no-op for NONE */ }
        }

        /**
         * A [Cancel] that fires when ANY of [parents] fires.
         */
        fun linked(vararg parents: Cancel?): Cancel {
            val child = Cancel()
            for (p in parents) {
                // Null and NONE parents are skipped, and a child with no real parent cancels only
                // through its own calls.
                if (p == null || p === NONE) continue
                val h = p.onCancel { child.cancel() }
                // When the child cancels first, this removes its listener from the parent. If the
                // parent is already cancelled, both registrations fire immediately and the child
                // is returned cancelled.
                child.onCancel { h.close() }
            }
            return child
        }
    }
}
