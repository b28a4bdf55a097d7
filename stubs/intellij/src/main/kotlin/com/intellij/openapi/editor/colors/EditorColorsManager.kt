/* Stand-in for the IntelliJ Platform's editor colour schemes: the editor font of the global scheme. */
package com.intellij.openapi.editor.colors

class EditorColorsScheme(val editorFontName: String)

class EditorColorsManager private constructor() {
    /** The stand-in's editor font is the JDK's logical monospaced font. */
    val globalScheme: EditorColorsScheme get() = EditorColorsScheme("Monospaced")

    companion object {
        private val INSTANCE = EditorColorsManager()

        @JvmStatic
        fun getInstance(): EditorColorsManager = INSTANCE
    }
}
