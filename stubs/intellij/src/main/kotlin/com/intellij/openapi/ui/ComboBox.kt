/* Stand-in for the IntelliJ Platform's ComboBox: a JComboBox over the given items. */
package com.intellij.openapi.ui

import javax.swing.JComboBox

open class ComboBox<E>(items: Array<E>) : JComboBox<E>(items)
