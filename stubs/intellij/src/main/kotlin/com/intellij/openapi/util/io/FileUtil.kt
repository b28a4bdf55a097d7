/* Stand-in for the IntelliJ Platform's FileUtil: the one path helper the plug-in calls. */
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
    /** Both '/' and '\' become this system's separator. */
    @JvmStatic
    fun toSystemDependentName(path: String): String =
        path.replace('/', File.separatorChar).replace('\\', File.separatorChar)
}
