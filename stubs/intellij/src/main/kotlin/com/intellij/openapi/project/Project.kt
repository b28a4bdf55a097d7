/*
 * Stand-in for the IntelliJ Platform's Project: an open folder with its own message bus and user
 * data, disposed when it closes; ProjectUtil finds its folder; DumbAware marks code that needs no
 * index.
 */
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

/** A project opened from the folder [basePath]. */
open class Project(val basePath: String?, val name: String) : Disposable {
    val messageBus = MessageBus()
    private val userData = ConcurrentHashMap<Key<*>, Any>()

    val isDisposed: Boolean get() = Disposer.isDisposed(this)

    @Suppress("UNCHECKED_CAST")
    fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

    fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) userData.remove(key) else userData[key] = value
    }

    override fun dispose() {}

    override fun toString() = "Project($name)"
}

object ProjectUtil {
    /** The project's folder, when it exists. */
    @JvmStatic
    fun guessProjectDir(project: Project): VirtualFile? =
        project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
}

/** Marks an extension that may run while indexes are being built. */
interface DumbAware
