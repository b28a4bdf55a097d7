/*
 * Builds the ZenvaTix tool window, showing either a static notice when WebviewHost is unsupported,
 * or a WebviewHost whose messages feed a per-project ChatController. init runs first and keeps the
 * stripe button visible by reacting to tool window state changes through a message-bus connection
 * tied to the window's disposable. Content creation runs the shared ErrorReporter setup once per
 * process and wires host and controller in both directions. It also publishes a ZenvaTixCommands
 * object on the project, and loads the page only after the content is added.
 */
package com.zenvatix.jetbrains

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.components.JBLabel
import com.intellij.ui.content.ContentFactory
import com.intellij.util.ui.JBUI
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registers the "ZenvaTix" tool window: one WebviewHost-backed panel, or a notice when the
 * embedded browser is not supported.
 */
class ChatToolWindowFactory : ToolWindowFactory, DumbAware {

    /**
     * Any exception here is logged rather than thrown, so a failure to pin the button does not
     * stop the window from being set up.
     */
    override fun init(toolWindow: ToolWindow) {
        try {
            toolWindow.isShowStripeButton = true
            val project = toolWindow.project
            // Connecting with the tool window's disposable ends the subscription when the window
            // is disposed.
            val bus = project.messageBus.connect(toolWindow.disposable)
            // Keep the stripe button visible whenever the tool window state changes.
            bus.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
                override fun stateChanged(toolWindowManager: ToolWindowManager) {
                    val tw = toolWindowManager.getToolWindow(TOOL_WINDOW_ID) ?: return
                    // The change is posted through Ui.post and checked again there, since the
                    // project or window may be disposed, or the button already restored, by the
                    // time it runs.
                    if (!tw.isShowStripeButton) Ui.post {
                        if (!project.isDisposed && !tw.isDisposed && !tw.isShowStripeButton) {
                            tw.isShowStripeButton = true
                        }
                    }
                }
            })
        } catch (e: Exception) {
            Log.error("tool window button", e)
        }
    }

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val factory = ContentFactory.getInstance()
        // In the unsupported case the method returns after adding the label, so no host,
        // controller or commands object is created.
        if (!WebviewHost.supported()) {
            val label = JBLabel(
                "<html><div style='text-align:center'>ZenvaTix needs the editor's embedded browser, " +
                    "which is not available in this window.<br>Start the editor on this machine, " +
                    "with its bundled runtime.</div></html>", JBLabel.CENTER,
            )
            label.border = JBUI.Borders.empty(16)
            val content = factory.createContent(label, "", false)
            toolWindow.contentManager.addContent(content)
            return
        }

        // No-op if already started.
        startOnce()

        // Host, controller disposal and the message bus connection all hang off
        // toolWindow.disposable, so closing the window tears them down together.
        val host = WebviewHost(toolWindow.disposable)
        val controller = ChatController.forProject(host, project)
        // The handler is set before host.load(), so messages sent once the page loads go to the
        // controller.
        host.onMessage = { controller.onWebMessage(it) }
        Disposer.register(toolWindow.disposable) { controller.dispose() }
        // Stores a command under ZenvaTixCommands.KEY that shows this tool window on the UI
        // thread; a later content creation for the same project overwrites it.
        project.putUserData(ZenvaTixCommands.KEY, object : ZenvaTixCommands {
            override fun openChat() = Ui.post { toolWindow.show() }
        })
        val content = factory.createContent(host.component, "", false)
        toolWindow.contentManager.addContent(content)
        host.load()
    }

    companion object {
        private const val TOOL_WINDOW_ID = "ZenvaTix"

        /** Set by the first [startOnce] call so the setup runs only once. */
        private val started = AtomicBoolean(false)

        /**
         * Configures [ErrorReporter] and flushes it in the background. Idempotent; a no-op after
         * the first call.
         */
        fun startOnce() {
            // compareAndSet makes the check and the set one atomic step, so first calls from
            // several projects at once still run the setup a single time.
            if (!started.compareAndSet(false, true)) return
            // Base URL and token are passed as lambdas rather than as values read now.
            ErrorReporter.configure(
                { ZenvaTixOptionsPage.getInstance().normalizedBaseUrl },
                { TokenStore.get() },
            )
            // The flush is handed to Bg.run instead of running on the calling thread.
            Bg.run { ErrorReporter.flush() }
        }
    }
}
