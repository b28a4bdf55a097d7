/* Stand-in for the IntelliJ Platform's file types: a type named by a file's extension. */
package com.intellij.openapi.fileTypes

/** The kind of a file, named after its extension ("PLAIN_TEXT" when it has none). */
class FileType(val name: String)

class FileTypeManager private constructor() {
    fun getFileTypeByFileName(fileName: String): FileType =
        FileType(fileName.substringAfterLast('.', "").uppercase().ifEmpty { "PLAIN_TEXT" })

    companion object {
        private val INSTANCE = FileTypeManager()

        @JvmStatic
        fun getInstance(): FileTypeManager = INSTANCE
    }
}
