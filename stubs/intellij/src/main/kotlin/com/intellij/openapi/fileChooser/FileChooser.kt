/*
 * Stand-in for the IntelliJ Platform's file chooser over JFileChooser: FileChooserDescriptor says
 * what may be chosen (files, folders, several), a title and a filter.
 */
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.KeyboardFocusManager
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileFilter

class FileChooserDescriptor(
    val chooseFiles: Boolean,
    val chooseFolders: Boolean,
    val chooseJars: Boolean,
    val chooseJarsAsFiles: Boolean,
    val chooseJarContents: Boolean,
    val chooseMultiple: Boolean,
) {
    var title: String? = null
        private set
    var fileFilter: ((VirtualFile) -> Boolean)? = null
        private set

    fun withTitle(title: String) = apply { this.title = title }

    fun withFileFilter(filter: (VirtualFile) -> Boolean) = apply { fileFilter = filter }
}

object FileChooser {
    /** The chosen files; none when cancelled. */
    @JvmStatic
    fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> {
        val chooser = JFileChooser(toSelect?.ioFile ?: project?.basePath?.let { File(it) })
        chooser.dialogTitle = descriptor.title
        chooser.isMultiSelectionEnabled = descriptor.chooseMultiple
        // Only chooseFiles, chooseFolders and chooseMultiple reach the dialog here; the three jar
        // flags are ignored, while in the IntelliJ Platform they decide whether jar archives can
        // be picked or opened as folders.
        chooser.fileSelectionMode = when {
            descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
            descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
            else -> JFileChooser.FILES_ONLY
        }
        descriptor.fileFilter?.let { accept ->
            chooser.isAcceptAllFileFilterUsed = false
            chooser.fileFilter = object : FileFilter() {
                override fun accept(f: File) = f.isDirectory || accept(VirtualFile(f))
                override fun getDescription() = descriptor.title ?: "Files"
            }
        }
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        if (chooser.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return emptyArray()
        val picked = if (descriptor.chooseMultiple) chooser.selectedFiles.toList() else listOfNotNull(chooser.selectedFile)
        return picked.map { VirtualFile(it) }.toTypedArray()
    }
}
