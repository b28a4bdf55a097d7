/*
 * Opens the ZenvaTix chat for the current project. It prefers a ZenvaTixCommands object stored in
 * the project's user data and otherwise shows the tool window directly.
 */
package com.zenvatix.jetbrains

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

class ZenvaTixOpenChatAction : AnAction(), DumbAware {
  /**
   * BGT runs update off the UI thread, which suits it because it only reads e.project.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    try {
      val commands = project.getUserData(ZenvaTixCommands.KEY)
      if (commands != null) {
        commands.openChat()
      } else {
        showChat(project)
      }
    } catch (error: Exception) {
      // Any Exception from either path is written to the log and not rethrown.
      Log.write("Failed to open ZenvaTix chat: ${error.message}")
    }
  }

  companion object {
    const val TOOL_WINDOW_ID = "ZenvaTix"

    fun showChat(project: Project) {
      Ui.call {
        // getToolWindow returns null when no tool window is registered under TOOL_WINDOW_ID, and
        // that case becomes an exception.
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)
          ?: throw UnsupportedOperationException(
            "The ZenvaTix chat tool window could not be created.")
        toolWindow.show()
      }
    }
  }
}
