/* Stand-in for the IntelliJ Platform's ThrowableRunnable: work that may throw [E]. */
package com.intellij.util

fun interface ThrowableRunnable<E : Throwable> {
    fun run()
}
