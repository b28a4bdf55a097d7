/*
 * Stand-in for the IntelliJ Platform's Application: the Swing event dispatch thread as the UI
 * thread, application services created on first request, and the application's message bus.
 * ApplicationManager hands out the one instance; ModalityState is accepted and has no effect here;
 * ReadAction runs its work at once (the stand-in has no read/write lock).
 */
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import javax.swing.SwingUtilities

class ModalityState private constructor() {
    companion object {
        private val ANY = ModalityState()

        @JvmStatic
        fun any(): ModalityState = ANY
    }
}

class Application {
    val messageBus = MessageBus()
    private val services = LinkedHashMap<Class<*>, Any>()

    /** Called with each newly created service before it is handed out (the launcher loads @State here). */
    @Volatile var serviceCreated: (Any) -> Unit = {}

    val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)

    fun invokeAndWait(runnable: Runnable, state: ModalityState) {
        if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }

    /** The one instance of [serviceClass], made with its no-argument constructor on first request. */
    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        services[serviceClass]?.let { return serviceClass.cast(it) }
        val made = serviceClass.getDeclaredConstructor().newInstance()
        serviceCreated(made)
        services[serviceClass] = made
        made
    }

    /** The services made so far, in order of creation. */
    fun createdServices(): List<Any> = synchronized(services) { services.values.toList() }
}

object ApplicationManager {
    private val app = Application()

    @JvmStatic
    fun getApplication(): Application = app
}

object ReadAction {
    @JvmStatic
    fun <E : Throwable> run(action: com.intellij.util.ThrowableRunnable<E>) = action.run()
}
