/*
 * Stand-in for the IntelliJ Platform's FileEditorManager. The stand-in IDE opens no editors, so
 * nothing is selected.
 */
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileEditor {
    val file: VirtualFile?
}

class FileEditorManager private constructor() {
    val selectedTextEditor: Editor? get() = null
    val selectedEditor: FileEditor? get() = null

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = FileEditorManager()
    }
}
