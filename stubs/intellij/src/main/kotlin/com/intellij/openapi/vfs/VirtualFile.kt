/*
 * Stand-in for the IntelliJ Platform's virtual file system over java.io.File: VirtualFile,
 * LocalFileSystem (looks files up on disk) and VfsUtilCore (back to java.io.File).
 */
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import java.io.File

/** A file on the local disk. */
class VirtualFile(val ioFile: File) {
    /** The path with '/' separators. */
    val path: String get() = ioFile.path.replace(File.separatorChar, '/')
    val name: String get() = ioFile.name
    /** The text after the last dot of the name, or null when there is none. */
    val extension: String? get() = name.lastIndexOf('.').takeIf { it >= 0 }?.let { name.substring(it + 1) }
    val isInLocalFileSystem: Boolean get() = true
    val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFileName(name)

    override fun equals(other: Any?) = other is VirtualFile && other.ioFile == ioFile
    override fun hashCode() = ioFile.hashCode()
    override fun toString() = "file://$path"
}

class LocalFileSystem private constructor() {
    fun findFileByPath(path: String): VirtualFile? = File(path).takeIf { it.exists() }?.let { VirtualFile(it) }

    /** The stand-in keeps no cache, so there is nothing to refresh. */
    fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

    companion object {
        private val INSTANCE = LocalFileSystem()

        @JvmStatic
        fun getInstance(): LocalFileSystem = INSTANCE
    }
}

object VfsUtilCore {
    @JvmStatic
    fun virtualToIoFile(file: VirtualFile): File = file.ioFile
}
