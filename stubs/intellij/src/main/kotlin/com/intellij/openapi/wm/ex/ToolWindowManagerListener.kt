/* Stand-in for the IntelliJ Platform's ToolWindowManagerListener: told when a tool window changes state. */
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic

interface ToolWindowManagerListener {
    fun stateChanged(toolWindowManager: ToolWindowManager) {}

    companion object {
        @JvmField
        val TOPIC = Topic(ToolWindowManagerListener::class.java)
    }
}
