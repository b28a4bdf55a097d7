/*
 * Stand-in for the IntelliJ Platform's Disposable: something that releases what it holds when its
 * parent in the Disposer tree goes away.
 */
package com.intellij.openapi

/** Released by [com.intellij.openapi.util.Disposer.dispose]. */
fun interface Disposable {
    fun dispose()
}
