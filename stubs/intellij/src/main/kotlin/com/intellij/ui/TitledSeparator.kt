/* Stand-in for the IntelliJ Platform's TitledSeparator: a bold title followed by a line. */
package com.intellij.ui

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

class TitledSeparator(text: String) : JPanel(GridBagLayout()) {
    init {
        val label = JLabel(text).apply { font = font.deriveFont(java.awt.Font.BOLD) }
        add(label, GridBagConstraints())
        add(JSeparator(), GridBagConstraints().apply {
            gridx = 1; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; insets = Insets(0, 6, 0, 0)
        })
    }
}
