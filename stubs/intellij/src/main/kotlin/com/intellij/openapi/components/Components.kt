/*
 * Stand-in for the IntelliJ Platform's persisted components: @Service marks a service,
 * @State/@Storage name a component's entry and file, and PersistentStateComponent hands its state
 * bean out (getState) and takes it back (loadState). The stand-in IDE keeps the files.
 */
package com.intellij.openapi.components

interface PersistentStateComponent<T> {
    fun getState(): T?

    fun loadState(state: T)
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level) {
    enum class Level { APP, PROJECT }
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "")
