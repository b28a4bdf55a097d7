/*
 * Stand-in for the IntelliJ Platform's tool windows: a ToolWindow is a panel of its contents
 * beside the main window's editor area with a stripe button that shows it; ToolWindowManager keeps
 * a project's tool windows and tells ToolWindowManagerListener subscribers when one changes state.
 */
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentManager
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JPanel
import java.awt.BorderLayout

interface ToolWindowFactory {
    /** Called once, before any content is made. */
    fun init(toolWindow: ToolWindow) {}

    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindow(val id: String, val project: Project) {
    /** Disposed with the project; what the tool window's content holds hangs off it. */
    val disposable: Disposable = Disposer.newDisposable().also { Disposer.register(project, it) }
    /** Holds the contents; the main window places it beside the editor area. */
    val component = JPanel(BorderLayout())
    val contentManager = ContentManager(component)

    /** Set by the main window: makes [component] visible or hidden. */
    var presenter: (ToolWindow, Boolean) -> Unit = { _, _ -> }

    var isVisible: Boolean = false
        private set

    var isShowStripeButton: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            changed()
        }

    val isDisposed: Boolean get() = Disposer.isDisposed(disposable)

    fun show(runnable: Runnable? = null) = setVisible(true, runnable)

    fun hide(runnable: Runnable? = null) = setVisible(false, runnable)

    private fun setVisible(visible: Boolean, runnable: Runnable?) {
        isVisible = visible
        presenter(this, visible)
        changed()
        runnable?.run()
    }

    private fun changed() = project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC)
        .stateChanged(ToolWindowManager.getInstance(project))
}

class ToolWindowManager private constructor(private val project: Project) {
    private val windows = ConcurrentHashMap<String, ToolWindow>()

    fun getToolWindow(id: String?): ToolWindow? = id?.let { windows[it] }

    /** Adds a tool window under [id] (the IDE's part when it reads the plug-in's registration). */
    fun registerToolWindow(id: String): ToolWindow = ToolWindow(id, project).also { windows[id] = it }

    companion object {
        private val managers = ConcurrentHashMap<Project, ToolWindowManager>()

        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = managers.computeIfAbsent(project) { ToolWindowManager(it) }
    }
}
