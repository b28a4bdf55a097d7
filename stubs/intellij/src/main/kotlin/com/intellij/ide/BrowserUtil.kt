/* Stand-in for the IntelliJ Platform's BrowserUtil: hands a file to the desktop's browser. */
package com.intellij.ide

import java.awt.Desktop
import java.io.IOException
import java.nio.file.Path

object BrowserUtil {
    @JvmStatic
    fun browse(path: Path) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw IOException("no browser to open $path")
        }
        Desktop.getDesktop().browse(path.toUri())
    }
}
