/* Stand-in for the IntelliJ Platform's LafManagerListener: told when the look and feel changes. */
package com.intellij.ide.ui

import com.intellij.util.messages.Topic

fun interface LafManagerListener {
    fun lookAndFeelChanged()

    companion object {
        @JvmField
        val TOPIC = Topic(LafManagerListener::class.java)
    }
}
