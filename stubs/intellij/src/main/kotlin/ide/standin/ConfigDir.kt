/*
 * The stand-in IDE's configuration folder (where the real IDE keeps its options and password
 * store): -Dstandin.config.dir, else ~/.config/ide-standin.
 */
package ide.standin

import java.nio.file.Files
import java.nio.file.Path

object ConfigDir {
    fun path(): Path {
        val dir = System.getProperty("standin.config.dir")?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
            ?: Path.of(System.getProperty("user.home"), ".config", "ide-standin")
        return Files.createDirectories(dir)
    }
}
