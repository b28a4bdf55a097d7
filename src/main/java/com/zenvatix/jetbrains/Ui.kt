/*
 * Moves work onto the IDE dispatch thread, either queued without waiting through post or blocking
 * through call, always with ModalityState.any().
 */
package com.zenvatix.jetbrains

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import java.util.concurrent.atomic.AtomicReference

/**
 * Thin bridge from background threads to the Swing/UI thread.
 */
object Ui {
    fun post(work: () -> Unit) {
        ApplicationManager.getApplication().invokeLater({
            // A failure is logged under the "ui" tag instead of escaping the queued runnable.
            runCatching { work() }.onFailure { Log.error("ui", it) }
        }, ModalityState.any())
    }

    /**
     * Runs [work] on the UI thread and returns its result to the calling (background) thread,
     * blocking it until done. Failures thrown by [work] are rethrown on the calling thread.
     */
    fun <T> call(work: () -> T): T {
        val app = ApplicationManager.getApplication()
        // Already on the dispatch thread, so work runs inline and its exceptions propagate
        // directly.
        if (app.isDispatchThread) return work()
        val holder = AtomicReference<Result<T>>()
        app.invokeAndWait({ holder.set(runCatching { work() }) }, ModalityState.any())
        return holder.get().getOrThrow()
    }

    fun isUiThread(): Boolean = ApplicationManager.getApplication()?.isDispatchThread ?: false
}
