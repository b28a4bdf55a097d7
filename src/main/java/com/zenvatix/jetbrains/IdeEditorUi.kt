/*
 * Implements the editor's user prompts on top of IntelliJ's Messages dialogs, diff viewer and file
 * chooser, all bound to one Project. Confirmations and button choices build the same text,
 * appending an optional detail after a blank line, and map a MessageIcon to a platform icon
 * through iconOf. All four pickers go through choose, which builds a files-only descriptor,
 * optionally filters by extension and converts the picked virtual files back to local paths.
 * openDiff looks up the on-disk file before entering Ui.call and builds both diff sides inside it,
 * while openDocument does not use Ui.call at all.
 */
package com.zenvatix.jetbrains

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.InputValidator
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import java.awt.Desktop
import java.io.File
import java.io.IOException
import javax.swing.Icon

/**
 * [EditorUi] for JetBrains — modal dialogs, diff viewer, native file choosers and OS handler launches.
 * Dialog, diff and chooser calls run through [Ui.call].
 */
internal class IdeEditorUi(private val project: Project) : EditorUi {

    override fun confirmModal(question: String, detail: String?, icon: MessageIcon): Boolean {
        // A null or empty detail yields the bare question; otherwise "Apply?" with detail "3
        // files" becomes "Apply?", a blank line, then "3 files".
        val message = if (detail.isNullOrEmpty()) question else "$question\n\n$detail"
        // Default is Cancel (index 1) so a stray Enter can't approve.
        val chosen = Ui.call {
            Messages.showDialog(
                project,
                message,
                "ZenvaTix",
                arrayOf("OK", "Cancel"),
                1,
                iconOf(icon),
            )
        }
        // Only the OK button at index 0 counts as approval; Cancel and any other returned value,
        // such as the one for a dismissed dialog, give false.
        return chosen == 0
    }

    override fun chooseButton(
        question: String,
        detail: String?,
        icon: MessageIcon,
        buttons: List<String>,
        defaultButton: Int,
    ): Int {
        val message = if (detail.isNullOrEmpty()) question else "$question\n\n$detail"
        // The dialog's result is returned unchanged as an index into buttons, so callers must also
        // handle a value that names no button when the dialog is dismissed.
        return Ui.call {
            Messages.showDialog(
                project,
                message,
                "ZenvaTix",
                buttons.toTypedArray(),
                defaultButton,
                iconOf(icon),
            )
        }
    }

    override fun notify(text: String, icon: MessageIcon) {
        Ui.call { Messages.showMessageDialog(project, text, "ZenvaTix", iconOf(icon)) }
    }

    override fun openDiff(absPath: String, proposedContent: String?, isNew: Boolean) {
        val file = File(absPath)
        val name = file.name
        // Left side: the file as it is on disk right now. Null for a not-yet-existing file, so the diff
        // viewer renders the proposal against empty content.
        val vFile = if (isNew) {
            null
        } else {
            // Backslashes become forward slashes for the VFS lookup; the refresh makes a file
            // written moments ago visible, and a missing file yields null.
            LocalFileSystem.getInstance().refreshAndFindFileByPath(absPath.replace('\\', '/'))
        }
        Ui.call {
            val contents = DiffContentFactory.getInstance()
            // Bind the diff's syntax highlighting to the file's actual type; for a file that doesn't
            // exist yet, resolve the type from its name.
            val type = vFile?.fileType ?: FileTypeManager.getInstance().getFileTypeByFileName(name)
            // A VirtualFile-backed left side shows the current on-disk content; if isNew is false
            // but the lookup failed, the left side is empty text, although its title still reads
            // "Current".
            val left = if (vFile != null) contents.create(project, vFile) else contents.create(project, "", type)
            // A null proposal renders as empty content on the right, highlighted with the same
            // file type as the left.
            val right = contents.create(project, proposedContent ?: "", type)
            val request = SimpleDiffRequest(
                "↔ Proposed: $name" + (if (isNew) " (new file)" else ""),
                left,
                right,
                "Current" + (if (isNew) " (empty)" else ""),
                "Proposed",
            )
            DiffManager.getInstance().showDiff(project, request)
        }
    }

    override fun pickDoc(): List<String> = choose("Attach a document", multiple = true, accept = null, initialDirectory = null)

    override fun addFile(initialDirectory: String?): String? =
        choose("Add a file to the chat as context", multiple = false, accept = null, initialDirectory = initialDirectory).firstOrNull()

    /**
     * Only the image picker passes an extension filter; the other pickers accept any file.
     */
    override fun pickImage(): List<String> =
        choose("Attach", multiple = true, accept = IMAGE_EXTENSIONS, initialDirectory = null)

    override fun pickRef(initialDirectory: String?): String? =
        choose("Reference a file (@)", multiple = false, accept = null, initialDirectory = initialDirectory).firstOrNull()

    override fun promptText(title: String, label: String, initial: String, password: Boolean): String? = Ui.call {
        if (password) {
            // Masked input for secrets; ignores `initial`.
            Messages.showPasswordDialog(project, label, title, null)
        } else {
            Messages.showInputDialog(project, label, title, null, initial, null)
        }
    }

    // Returns null for an empty list rather than opening a chooser with no options.
    override fun promptChoice(title: String, label: String, items: List<String>, initialSelected: String?): String? {
        if (items.isEmpty()) return null
        val options = items.toTypedArray()
        // Only accept one of the listed items.
        val validator = object : InputValidator {
            override fun checkInput(inputString: String?): Boolean = inputString != null && inputString in options
            // canClose reuses checkInput, so OK cannot close the dialog on typed text that is not
            // exactly one of the listed items.
            override fun canClose(inputString: String?): Boolean = checkInput(inputString)
        }
        // A preselection that is not among the items falls back to the first one, e.g. items [a,
        // b] with "c" preselects "a".
        val preselect = if (initialSelected != null && initialSelected in options) initialSelected else options[0]
        return Ui.call { Messages.showEditableChooseDialog(label, title, null, options, preselect, validator) }
    }

    override fun openDocument(path: String) {
        val file = File(path)
        // Desktop.open reports a missing file itself, so only the BrowserUtil fallback needs the
        // explicit existence check, which turns that case into an IOException.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file)
            return
        }
        if (!file.exists()) throw IOException("no such file: $path")
        BrowserUtil.browse(file.toPath())
    }

    private fun choose(
        title: String,
        multiple: Boolean,
        accept: Set<String>?,
        initialDirectory: String?,
    ): List<String> {
        // Folders cannot be chosen; jar archives are picked as plain files rather than browsed
        // into, and multiple selection follows the caller.
        val descriptor = FileChooserDescriptor(/* chooseFiles = */ true, /* chooseFolders = */ false, /* chooseJars = */ true, /* chooseJarsAsFiles = */ true, /* chooseJarContents = */ false, /* chooseMultiple = */ multiple)
            .withTitle(title)
        if (accept != null) {
            // Extensions are lower-cased before the lookup, so "PNG" matches "png"; files without
            // an extension never match and are hidden.
            descriptor.withFileFilter { file -> (file.extension ?: "").lowercase() in accept }
        }
        // Pre-select the starting directory when it exists; otherwise the chooser's default is used.
        // `\` separators are normalized to `/` for the lookup.
        val anchor = initialDirectory?.takeIf { it.isNotEmpty() && File(it).isDirectory }?.let {
            LocalFileSystem.getInstance().refreshAndFindFileByPath(it.replace('\\', '/'))
        }
        // A cancelled chooser returns no files, so the single-file pickers get null through
        // firstOrNull.
        val files = Ui.call { FileChooser.chooseFiles(descriptor, project, anchor) }
        return files.map { VfsUtilCore.virtualToIoFile(it).path }
    }

    /**
     * The when is exhaustive over MessageIcon, so a new constant there will not compile until it
     * gets a mapping here.
     */
    private fun iconOf(icon: MessageIcon): Icon = when (icon) {
        MessageIcon.Critical -> Messages.getErrorIcon()
        MessageIcon.Query -> Messages.getQuestionIcon()
        MessageIcon.Warning -> Messages.getWarningIcon()
        MessageIcon.Info -> Messages.getInformationIcon()
    }

    private companion object {
        // Image formats offered by the image picker.
        val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp")
    }
}
