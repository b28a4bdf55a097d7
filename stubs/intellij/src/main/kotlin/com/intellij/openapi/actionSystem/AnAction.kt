/*
 * Stand-in for the IntelliJ Platform's actions: an AnAction is updated (enabled or not) from an
 * event naming the current project and performed when chosen from a menu.
 */
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

enum class ActionUpdateThread { EDT, BGT }

/** What a menu item shows; update sets it. */
class Presentation {
    var isEnabled: Boolean = true
    var isVisible: Boolean = true
}

class AnActionEvent(val project: Project?, val presentation: Presentation)

abstract class AnAction {
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)
}
