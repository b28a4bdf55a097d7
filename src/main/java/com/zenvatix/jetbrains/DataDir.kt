/*
 * Works out the per-user data directory. resolve computes the path from a system property
 * override, or else from the OS name and environment variables. path does the same and also
 * creates the directory, returning null if that fails.
 */
package com.zenvatix.jetbrains

import java.nio.file.Files
import java.nio.file.Path

/**
 * The per-user ZenvaTix data directory for JetBrains, under the platform's usual
 * application-data location.
 */
object DataDir {
    /** `null` when the directory cannot be created. */
    fun path(): Path? = try {
        // Files.createDirectories makes any missing parents and does nothing if the directory
        // already exists; any exception, such as a permission error, becomes null.
        resolve().also { Files.createDirectories(it) }
    } catch (e: Exception) {
        null
    }

    fun resolve(): Path {
        // A non-blank `zenvatix.dataDir` property overrides the platform default.
        System.getProperty("zenvatix.dataDir")?.takeIf { it.isNotBlank() }?.let { return Path.of(it) }
        // When user.home is unset the home falls back to the working directory ".".
        val home = Path.of(System.getProperty("user.home") ?: ".")
        val os = (System.getProperty("os.name") ?: "").lowercase()
        // Branch order matters: "darwin" contains "win", so the mac check must come before the
        // Windows one.
        val base = when {
            os.contains("mac") || os.contains("darwin") ->
                home.resolve("Library").resolve("Application Support")
            os.contains("win") -> {
                val local = System.getenv("LOCALAPPDATA")
                if (!local.isNullOrBlank()) Path.of(local) else home.resolve("AppData").resolve("Local")
            }
            else -> {
                val xdg = System.getenv("XDG_DATA_HOME")
                if (!xdg.isNullOrBlank()) Path.of(xdg) else home.resolve(".local").resolve("share")
            }
        }
        // For example, on Linux without XDG_DATA_HOME this yields
        // ~/.local/share/ZenvaTix/JetBrains.
        return base.resolve("ZenvaTix").resolve("JetBrains")
    }
}
