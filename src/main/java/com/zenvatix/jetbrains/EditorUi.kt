/*
 * Declares the editor-facing operations the chat needs, namely file and image pickers, notices,
 * modal questions, text and choice prompts, and opening diffs or documents. Callers depend on this
 * interface rather than on the platform's dialogs directly.
 */
package com.zenvatix.jetbrains

/**
 * Editor dialogs, pickers and notifications used by the chat, behind one interface.
 */
interface EditorUi {
    /**
     * pickRef and addFile yield a single nullable string, while the image and document pickers
     * below return lists.
     */
    fun pickRef(initialDirectory: String?): String?
    fun notify(text: String, icon: MessageIcon)
    /** `addFile`: pick one file; null on cancel. */
    fun addFile(initialDirectory: String?): String?
    fun pickImage(): List<String>
    fun pickDoc(): List<String>
    /** `confirmModal`: a modal Yes/No, returns whether the user confirmed. */
    fun confirmModal(question: String, detail: String?, icon: MessageIcon): Boolean
    /** A modal with caller-supplied buttons; returns the chosen button's index. */
    fun chooseButton(question: String, detail: String?, icon: MessageIcon, buttons: List<String>, defaultButton: Int): Int
    /** `promptText`: one input (title/label/prefill/password-mask), returns the value or null
     *  on cancel. */
    fun promptText(title: String, label: String, initial: String = "", password: Boolean = false): String?
    /** `promptChoice`: pick one of [items]; returns the selected item, or null on cancel. */
    fun promptChoice(title: String, label: String, items: List<String>, initialSelected: String?): String?
    fun openDiff(absPath: String, proposedContent: String?, isNew: Boolean)
    fun openDocument(path: String)
}
