/*
 * Stand-in for the IntelliJ Platform's FormBuilder: rows of a two-column form (label, component)
 * laid out with GridBagLayout; full-width rows, rows in the right column only, and a last row that
 * takes the spare height.
 */
package com.intellij.util.ui

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JPanel

class FormBuilder private constructor() {
    val panel = JPanel(GridBagLayout())
    private var row = 0

    private fun add(c: JComponent, column: Int, width: Int, topInset: Int, fillY: Boolean = false, weightX: Double = 1.0) {
        panel.add(c, GridBagConstraints().apply {
            gridx = column
            gridy = row
            gridwidth = width
            weightx = weightX
            weighty = if (fillY) 1.0 else 0.0
            fill = if (fillY) GridBagConstraints.BOTH else GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.NORTHWEST
            insets = Insets(topInset, if (column == 1 && width == 1) 8 else 0, 0, 0)
        })
    }

    fun addComponent(component: JComponent, topInset: Int = 0) = apply {
        add(component, 0, 2, topInset); row++
    }

    fun addLabeledComponent(label: JComponent, component: JComponent, topInset: Int = 0, labelOnTop: Boolean = false) = apply {
        if (labelOnTop) {
            addComponent(label, topInset)
            addComponent(component, 0)
        } else {
            add(label, 0, 1, topInset, weightX = 0.0)
            add(component, 1, 1, topInset)
            row++
        }
    }

    fun addComponentToRightColumn(component: JComponent, topInset: Int = 0) = apply {
        add(component, 1, 1, topInset); row++
    }

    fun addComponentFillVertically(component: JComponent, topInset: Int) = apply {
        add(component, 0, 2, topInset, fillY = true); row++
    }

    companion object {
        @JvmStatic
        fun createFormBuilder() = FormBuilder()
    }
}
