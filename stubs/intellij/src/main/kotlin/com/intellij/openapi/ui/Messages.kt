/*
 * Stand-in for the IntelliJ Platform's Messages dialogs, shown with JOptionPane over the active
 * window: a choice of buttons, a message, a text or password prompt, and an editable choice.
 * InputValidator decides whether typed text may be accepted.
 */
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager
import com.intellij.openapi.util.text.StringUtil
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.UIManager
import java.awt.BorderLayout

interface InputValidator {
    fun checkInput(inputString: String?): Boolean

    fun canClose(inputString: String?): Boolean
}

object Messages {
    private fun owner(): Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

    /** Long text wraps at a fixed width, as the IDE's dialogs do. */
    private fun wrapped(message: String): String = if (message.lines().all { it.length <= 100 }) message else
        "<html><body style='width: 520px'>" + StringUtil.escapeXmlEntities(message).replace("\n", "<br>") + "</body></html>"

    /** Puts the caret in [field] once the dialog shows. */
    private fun focusOnShow(field: JComponent) = field.addAncestorListener(object : AncestorListener {
        override fun ancestorAdded(event: AncestorEvent) {
            SwingUtilities.invokeLater { field.requestFocusInWindow() }
        }
        override fun ancestorRemoved(event: AncestorEvent) {}
        override fun ancestorMoved(event: AncestorEvent) {}
    })

    /** The index of the chosen button, or -1 when the dialog is closed without a choice. */
    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int =
        JOptionPane.showOptionDialog(
            owner(), wrapped(message), title, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, icon, options,
            options.getOrNull(defaultOptionIndex),
        )

    @JvmStatic
    fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) =
        JOptionPane.showMessageDialog(owner(), wrapped(message), title, JOptionPane.PLAIN_MESSAGE, icon)

    /** The typed password, or null when cancelled. */
    @JvmStatic
    fun showPasswordDialog(project: Project?, message: String, title: String, icon: Icon?): String? {
        val field = JPasswordField(24).also { focusOnShow(it) }
        val panel = JPanel(BorderLayout(0, 6)).apply {
            add(JLabel(message), BorderLayout.NORTH)
            add(field, BorderLayout.CENTER)
        }
        val r = JOptionPane.showConfirmDialog(owner(), panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, icon)
        return if (r == JOptionPane.OK_OPTION) String(field.password) else null
    }

    /** The typed text, or null when cancelled; OK is refused while [validator] says no. */
    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
        var value = initialValue
        while (true) {
            value = JOptionPane.showInputDialog(owner(), message, title, JOptionPane.PLAIN_MESSAGE, icon, null, value) as String?
            if (value == null || validator == null || validator.canClose(value)) return value
        }
    }

    /** The chosen or typed value, or null when cancelled; OK is refused while [validator] says no. */
    @JvmStatic
    fun showEditableChooseDialog(message: String, title: String, icon: Icon?, values: Array<String>, initialValue: String?, validator: InputValidator?): String? {
        val box = JComboBox(values).apply { isEditable = true; selectedItem = initialValue; focusOnShow(this) }
        val panel = JPanel(BorderLayout(0, 6)).apply {
            add(JLabel(message), BorderLayout.NORTH)
            add(box, BorderLayout.CENTER)
        }
        while (true) {
            val r = JOptionPane.showConfirmDialog(owner(), panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, icon)
            if (r != JOptionPane.OK_OPTION) return null
            val value = box.editor.item?.toString()
            if (validator == null || validator.canClose(value)) return value
        }
    }

    @JvmStatic
    fun getErrorIcon(): Icon = UIManager.getIcon("OptionPane.errorIcon")

    @JvmStatic
    fun getQuestionIcon(): Icon = UIManager.getIcon("OptionPane.questionIcon")

    @JvmStatic
    fun getWarningIcon(): Icon = UIManager.getIcon("OptionPane.warningIcon")

    @JvmStatic
    fun getInformationIcon(): Icon = UIManager.getIcon("OptionPane.informationIcon")
}
