/*
 * Shows the ZenvaTix tool window at project startup, but only when the zenvatix.dev.openPanel
 * system property is exactly "true".
 */
package com.zenvatix.jetbrains

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.ToolWindowManager

/**
 * DEV ONLY: opens the ZenvaTix tool window when a project starts, gated behind
 * `-Dzenvatix.dev.openPanel=true`.
 */
class DevOpenPanel : ProjectActivity {
    override suspend fun execute(project: Project) {
        if (System.getProperty("zenvatix.dev.openPanel") != "true") return
        // Showing is deferred with invokeLater, and is skipped if the project was disposed in the
        // meantime or no window with that id is registered.
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            ToolWindowManager.getInstance(project).getToolWindow(ZenvaTixOpenChatAction.TOOL_WINDOW_ID)?.show()
        }
    }
}
