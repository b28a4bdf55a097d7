/*
 * Stand-in for the IntelliJ Platform's UIUtil and JBUI: the look and feel's colours and fonts, the
 * label styles, and empty borders.
 */
package com.intellij.util.ui

import java.awt.Color
import java.awt.Font
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object UIUtil {
    enum class ComponentStyle { LARGE, REGULAR, SMALL, MINI }

    enum class FontColor { NORMAL, BRIGHTER }

    @JvmStatic
    fun getPanelBackground(): Color = UIManager.getColor("Panel.background")

    @JvmStatic
    fun getLabelForeground(): Color = UIManager.getColor("Label.foreground")

    @JvmStatic
    fun getLabelFont(): Font = UIManager.getFont("Label.font")

    @JvmStatic
    fun getTextFieldBackground(): Color = UIManager.getColor("TextField.background")

    @JvmStatic
    fun getTextFieldForeground(): Color = UIManager.getColor("TextField.foreground")
}

object JBUI {
    object Borders {
        @JvmStatic
        fun empty(offsets: Int): Border = EmptyBorder(offsets, offsets, offsets, offsets)

        @JvmStatic
        fun emptyLeft(offset: Int): Border = EmptyBorder(0, offset, 0, 0)
    }
}
