/* Stand-in for the IntelliJ Platform's Configurable: a settings page with its form and OK/Apply/Cancel. */
package com.intellij.openapi.options

import javax.swing.JComponent

interface Configurable {
    fun getDisplayName(): String

    fun createComponent(): JComponent?

    fun isModified(): Boolean

    fun apply()

    fun reset() {}

    fun disposeUIResources() {}
}
