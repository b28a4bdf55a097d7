/*
 * Stand-in for the IntelliJ Platform's message bus: topics named by a listener interface,
 * connections that subscribe handlers and end with their parent Disposable, and a publisher that
 * calls every subscribed handler of a topic in turn.
 */
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** A channel whose messages are calls on [listenerClass]. */
class Topic<L : Any>(val listenerClass: Class<L>) {
    override fun toString() = listenerClass.simpleName
}

class MessageBus {
    internal val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    /** A connection that lives until [parent] is disposed. */
    fun connect(parent: Disposable): MessageBusConnection =
        MessageBusConnection(this).also { Disposer.register(parent, it) }

    /** A listener whose every call goes to each handler subscribed to [topic] now. */
    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val cls = topic.listenerClass
        return cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> "publisher of $topic"
            }
            for ((t, handler) in subscribers) if (t === topic) {
                try {
                    method.invoke(handler, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        })
    }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    private val mine = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        val entry = Pair<Topic<*>, Any>(topic, handler)
        mine += entry
        bus.subscribers += entry
    }

    override fun dispose() {
        bus.subscribers.removeAll(mine.toSet())
        mine.clear()
    }
}
