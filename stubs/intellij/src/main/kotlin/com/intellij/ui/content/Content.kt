/* Stand-in for the IntelliJ Platform's tool window contents: a component with a tab name. */
package com.intellij.ui.content

import javax.swing.JComponent
import javax.swing.JPanel

class Content(val component: JComponent, val displayName: String?, val isLockable: Boolean)

/** The contents of one tool window; the first one added fills its panel. */
class ContentManager(private val panel: JPanel) {
    val contents = ArrayList<Content>()

    fun addContent(content: Content) {
        contents += content
        if (contents.size == 1) {
            panel.add(content.component)
            panel.revalidate()
        }
    }
}

class ContentFactory private constructor() {
    fun createContent(component: JComponent, displayName: String?, isLockable: Boolean) =
        Content(component, displayName, isLockable)

    companion object {
        private val INSTANCE = ContentFactory()

        @JvmStatic
        fun getInstance(): ContentFactory = INSTANCE
    }
}
