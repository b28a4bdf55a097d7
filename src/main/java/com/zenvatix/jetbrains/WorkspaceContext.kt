/*
 * Gathers a project's root directory, active file path and non-blank selection into a
 * WorkspaceInfo. get first captures the selected editor and its file inside Ui.call, then reads
 * the path, selection, content root and guessed project directory inside a ReadAction. Each lookup
 * is wrapped on its own, so one failure leaves only that value null. The companion helpers then
 * pick the root by trying candidates in a fixed priority and accepting only existing directories,
 * with trailing separators trimmed so every result has the same shape.
 */
package com.zenvatix.jetbrains

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Collects the workspace state of a project: root directory, active file and
 * current selection.
 */
class WorkspaceContext(private val project: Project?) {

    /**
     * Collects the workspace values. Each field is assigned independently
     * and defensively; runtime exceptions are suppressed individually to keep
     * the other fields intact.
     */
    fun get(): WorkspaceInfo {
        val info = WorkspaceInfo()
        // A null project returns an info whose fields are all null, without touching editors or
        // the file system.
        if (project == null) return info

        // These locals are written from inside lambdas and copied into info only at the end, so a
        // partial failure leaves just the affected field null.
        var guessedRoot: String? = null
        var contentRootDir: String? = null
        var contentRoot: String? = null
        var activePath: String? = null
        var selection: String? = null

        // ── editor-derived values ──
        // The selected editor and its file are captured on the UI thread first;
        // path, selection and root lookups then run inside a ReadAction.
        var capturedFile: VirtualFile? = null
        var capturedEditor: Editor? = null
        try {
            Ui.call {
                // If the project is already disposed, both captures stay null and every later
                // editor-derived value is skipped.
                if (!project.isDisposed) {
                    val fem = FileEditorManager.getInstance(project)
                    capturedEditor = try { fem.selectedTextEditor } catch (e: Exception) { null }
                    // Fall back to selectedEditor?.file if the text editor yields no file
                    capturedFile = try {
                        capturedEditor?.virtualFile
                    } catch (e: Exception) { null }
                        ?: try {
                            fem.selectedEditor?.file
                        } catch (e: Exception) { null }
                }
            }
        } catch (e: Exception) {
            // Suppress UI thread failures and continue
        }
        // This flag decides whether the active file's directory may serve as the last-resort root;
        // files outside the local file system are never offered to resolveRoot.
        var activeOnDisk = false
        // Exceptions thrown inside the ReadAction propagate and are absorbed by
        // the outer catch.
        try {
            ReadAction.run<Throwable> {
                // Disposal is checked again because the project can be disposed between the
                // capture step and this read.
                if (project.isDisposed) return@run
                val file = capturedFile
                if (file != null) {
                    try {
                        activePath = FileUtil.toSystemDependentName(file.path)
                        activeOnDisk = file.isInLocalFileSystem
                    } catch (e: Exception) {
                        // If the local-file-system check throws, the path is cleared and
                        // activeOnDisk stays false, so the two values never disagree.
                        activePath = null
                    }

                    // Active selection text (only if non-blank)
                    val sel = try {
                        capturedEditor
                            ?.takeIf { !it.isDisposed }
                            ?.selectionModel
                            ?.selectedText
                    } catch (e: Exception) { null }
                    // Whitespace-only selections are ignored, so selection stays null.
                    if (!sel.isNullOrBlank()) selection = sel

                    // Content root containing the active file
                    contentRoot = try {
                        ProjectFileIndex.getInstance(project)
                            .getContentRootForFile(file)
                            ?.takeIf { it.isInLocalFileSystem }
                            ?.let { FileUtil.toSystemDependentName(it.path) }
                    } catch (e: Exception) { null }
                }

                // Guessed project directory
                guessedRoot = try {
                    ProjectUtil.guessProjectDir(project)
                        ?.takeIf { it.isInLocalFileSystem }
                        ?.let { FileUtil.toSystemDependentName(it.path) }
                } catch (e: Exception) { null }
            }
        } catch (e: Exception) {
            // Suppress ReadAction failures and continue
        }

        // Use the content root itself if it is a directory, otherwise its parent
        val full = contentRoot
        if (!full.isNullOrEmpty()) {
            // For example, an existing directory "/work/app/" becomes "/work/app", while a
            // non-directory "/work/app/b.txt" yields its parent "/work/app".
            contentRootDir = if (directoryExists(full)) trimSep(full) else safeDirName(full)
        }

        // Project base path
        var basePath: String? = null
        try {
            // On failure basePath stays null, so resolveRoot falls through to the next candidate.
            basePath = project.basePath?.let { FileUtil.toSystemDependentName(it) }
        } catch (e: Exception) { }

        info.activeFile = activePath
        info.selection = selection

        // ── root = basePath → guessed project dir → content root → active file directory ──
        info.root = resolveRoot(basePath, guessedRoot, contentRootDir, if (activeOnDisk) activePath else null)

        return info
    }

    companion object {
        // Returns the first candidate that is an existing directory, in order:
        // basePath, guessed project dir, content root dir, parent of the active file.
        // Returns null if none matches.
        internal fun resolveRoot(
            basePath: String?,
            guessedDir: String?,
            contentRootDir: String?,
            activeFile: String?
        ): String? {
            // Example: with basePath "/gone" missing, guessedDir null and contentRootDir "/work/app"
            // existing, the third check returns "/work/app".
            if (!basePath.isNullOrEmpty() && directoryExists(basePath)) return trimSep(basePath)
            if (!guessedDir.isNullOrEmpty() && directoryExists(guessedDir)) return trimSep(guessedDir)
            if (!contentRootDir.isNullOrEmpty() && directoryExists(contentRootDir)) return trimSep(contentRootDir)
            if (!activeFile.isNullOrEmpty()) {
                // For an active file "/work/app/Main.kt" this gives "/work/app", which is returned
                // only if it exists as a directory.
                val dir = safeDirName(activeFile)
                if (!dir.isNullOrEmpty() && directoryExists(dir)) return trimSep(dir)
            }
            return null
        }

        private fun directoryExists(path: String): Boolean = try {
            // Paths.get throws on malformed path strings, which is reported as false rather than
            // propagated.
            Files.isDirectory(Paths.get(path))
        } catch (e: Exception) { false }

        internal fun safeDirName(path: String): String? = try {
            // A path with no parent, such as a bare file name, gives null.
            Paths.get(path).parent?.toString()?.let { trimSep(it) }
        } catch (e: Exception) { null }

        // Strips trailing separators; null or empty input is returned unchanged.
        internal fun trimSep(path: String?): String? = when {
            path.isNullOrEmpty() -> path
            else -> path.trimEnd(File.separatorChar, '/')
        }
    }

}
