/* Stand-in for the IntelliJ Platform's text editor: its file, selection and state. */
package com.intellij.openapi.editor

import com.intellij.openapi.vfs.VirtualFile

interface Editor {
    val virtualFile: VirtualFile?
    val isDisposed: Boolean
    val selectionModel: SelectionModel
}

interface SelectionModel {
    val selectedText: String?
}
