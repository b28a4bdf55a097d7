/*
 * Stand-in for the IntelliJ Platform's Swing widgets: JBLabel (with the small and brighter
 * comment style), JBTextField and JBCheckBox.
 */
package com.intellij.ui.components

import com.intellij.util.ui.UIUtil
import java.awt.Color
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.SwingConstants

open class JBLabel : JLabel {
    constructor(text: String) : super(text)
    constructor(text: String, horizontalAlignment: Int) : super(text, horizontalAlignment)
    constructor(text: String, style: UIUtil.ComponentStyle, fontColor: UIUtil.FontColor) : super(text) {
        val size = when (style) {
            UIUtil.ComponentStyle.LARGE -> font.size2D + 2f
            UIUtil.ComponentStyle.REGULAR -> font.size2D
            UIUtil.ComponentStyle.SMALL -> font.size2D - 2f
            UIUtil.ComponentStyle.MINI -> font.size2D - 4f
        }
        font = font.deriveFont(size)
        // BRIGHTER gives a fixed grey in this stub, while the platform takes that colour from the
        // current look and feel and theme.
        if (fontColor == UIUtil.FontColor.BRIGHTER) foreground = Color.GRAY
    }

    companion object {
        const val CENTER = SwingConstants.CENTER
    }
}

open class JBTextField : JTextField()

open class JBCheckBox(text: String) : JCheckBox(text)
