/*
 * Schedules and performs repaint nudges on a browser held only as Any. after gives the delays to
 * use following a state or session message. nudge makes reflective calls whose methods are found
 * by searching for a public declaring type, and it logs and counts failures instead of throwing.
 */
package com.zenvatix.jetbrains

import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Nudges the webview into repainting after a reload.
 */
object Redraw {

    /** Message types after which repaint nudges are scheduled. */
    private val SWAPS: Set<String> = setOf("state", "session")

    /** Delays, in milliseconds, of the repaint nudges after a swap. */
    private val AFTER_SWAP_MS: List<Long> = listOf(250, 1500)

    /**
     * A null or unlisted type gives an empty list, so nothing is scheduled; "state" gives delays
     * of 250 and 1500 ms.
     */
    fun after(type: String?): List<Long> = if (type in SWAPS) AFTER_SWAP_MS else emptyList()

    /**
     * Calls `wasResized(0, 0)` and `invalidate()` on the browser, returning how many of the calls
     * succeeded.
     */
    fun nudge(browser: Any?): Int {
        if (browser == null) return 0
        var called = 0
        // Each call is attempted independently, so the result is 0, 1 or 2. A method that cannot
        // be found counts as a failure without logging.
        if (call(browser, "wasResized", arrayOf(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!), 0, 0)) called++
        if (call(browser, "invalidate", arrayOf())) called++
        return called
    }

    private fun call(target: Any, name: String, types: Array<Class<*>>, vararg args: Any): Boolean {
        val method = publicMethod(target.javaClass, name, types) ?: return false
        return try {
            method.invoke(target, *args)
            true
        } catch (e: Exception) {
            // An InvocationTargetException wraps what the method threw, so the cause's class name
            // is logged; other exceptions log their own name.
            val cause = e.cause ?: e
            Log.write("redraw: $name refused: ${cause.javaClass.simpleName}")
            false
        }
    }

    /** Walks the class hierarchy for the method on a public type, so that it can be invoked
     *  reflectively even when the concrete class is not public. */
    private fun publicMethod(type: Class<*>, name: String, types: Array<Class<*>>): Method? {
        val seen = HashSet<Class<*>>()
        val todo = ArrayDeque<Class<*>>()
        todo.add(type)
        while (todo.isNotEmpty()) {
            val t = todo.removeFirst()
            // An interface can be reached along several paths, so seen keeps each type from being
            // searched twice.
            if (!seen.add(t)) continue
            if (Modifier.isPublic(t.modifiers)) {
                try {
                    return t.getMethod(name, *types)
                } catch (_: NoSuchMethodException) {
                }
            }
            t.superclass?.let { todo.add(it) }
            todo.addAll(t.interfaces)
        }
        return null
    }
}
