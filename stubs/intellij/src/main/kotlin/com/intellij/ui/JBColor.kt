/* Stand-in for the IntelliJ Platform's JBColor: the look and feel's border colour. */
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

object JBColor {
    @JvmStatic
    fun border(): Color = UIManager.getColor("Separator.foreground") ?: Color.GRAY
}
