/* Stand-in for the IntelliJ Platform's ProjectFileIndex: the project folder is the one content root. */
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class ProjectFileIndex private constructor(private val project: Project) {
    /** The project folder when [file] lies inside it, else null. */
    fun getContentRootForFile(file: VirtualFile): VirtualFile? {
        val root = ProjectUtil.guessProjectDir(project) ?: return null
        val rootPath = root.ioFile.absoluteFile.toPath().normalize()
        return root.takeIf { file.ioFile.absoluteFile.toPath().normalize().startsWith(rootPath) }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = ProjectFileIndex(project)
    }
}
