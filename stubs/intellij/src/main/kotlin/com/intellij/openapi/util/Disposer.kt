/*
 * Stand-in for the IntelliJ Platform's Disposer (a real parent-child tree of Disposables, children
 * released before their parent, last registered first) and Key (typed user-data keys).
 */
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

/** The tree of Disposables: disposing a parent disposes every child first. */
object Disposer {
    private val lock = Any()
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val parents = IdentityHashMap<Disposable, Disposable>()
    private val disposed = IdentityHashMap<Disposable, Boolean>()

    /** Hangs [child] under [parent]; a child registered under a disposed parent is disposed at once. */
    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        val late = synchronized(lock) {
            if (disposed.containsKey(parent)) true else {
                parents.remove(child)?.let { children[it]?.remove(child) }
                children.getOrPut(parent) { ArrayList() } += child
                parents[child] = parent
                false
            }
        }
        if (late) dispose(child)
    }

    @JvmStatic
    fun isDisposed(d: Disposable): Boolean = synchronized(lock) { disposed.containsKey(d) }

    @JvmStatic
    fun newDisposable(): Disposable = object : Disposable {
        override fun dispose() {}
        override fun toString() = "newDisposable"
    }

    /** Disposes [d]'s children (last registered first), then [d]; a second call does nothing. */
    @JvmStatic
    fun dispose(d: Disposable) {
        val kids = synchronized(lock) {
            if (disposed.put(d, true) != null) return
            parents.remove(d)?.let { children[it]?.remove(d) }
            children.remove(d).orEmpty().reversed()
        }
        kids.forEach { dispose(it) }
        d.dispose()
    }
}

/** A typed key for user data kept on a holder such as a Project. */
class Key<T>(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmStatic
        fun <T> create(name: String): Key<T> = Key(name)
    }
}
