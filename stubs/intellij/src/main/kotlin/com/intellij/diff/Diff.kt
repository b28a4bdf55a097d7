/*
 * Stand-in for the IntelliJ Platform's diff viewer: DiffContentFactory makes each side's content
 * (a file's current text, or given text), SimpleDiffRequest pairs them with titles, and DiffManager
 * shows them side by side in a window of their own.
 */
package com.intellij.diff

import com.intellij.diff.contents.DiffContent
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.Font
import java.awt.GridLayout
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.WindowConstants

class DiffContentFactory private constructor() {
    fun create(project: Project?, file: VirtualFile): DiffContent =
        DiffContent(file.ioFile.readText(), file.fileType)

    fun create(project: Project?, text: String, type: FileType?): DiffContent = DiffContent(text, type)

    companion object {
        private val INSTANCE = DiffContentFactory()

        @JvmStatic
        fun getInstance(): DiffContentFactory = INSTANCE
    }
}

class DiffManager private constructor() {
    /** Opens a window with both sides next to each other. */
    fun showDiff(project: Project?, request: SimpleDiffRequest) {
        val sides = JPanel(GridLayout(1, 2, 6, 0))
        request.contents.zip(request.contentTitles).forEach { (content, title) ->
            val text = JTextArea(content.text).apply { isEditable = false; font = Font(Font.MONOSPACED, Font.PLAIN, 13) }
            sides.add(JPanel(BorderLayout()).apply {
                add(JLabel(title ?: ""), BorderLayout.NORTH)
                add(JScrollPane(text), BorderLayout.CENTER)
            })
        }
        JFrame(request.title ?: "Diff").apply {
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            contentPane.add(sides)
            setSize(1000, 600)
            setLocationRelativeTo(null)
            isVisible = true
        }
    }

    companion object {
        private val INSTANCE = DiffManager()

        @JvmStatic
        fun getInstance(): DiffManager = INSTANCE
    }
}
