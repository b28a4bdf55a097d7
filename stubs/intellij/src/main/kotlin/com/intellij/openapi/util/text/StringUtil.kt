/* Stand-in for the IntelliJ Platform's StringUtil: the one text helper the plug-in calls. */
package com.intellij.openapi.util.text

object StringUtil {
    /** Replaces the characters XML gives a meaning (& < > " ') with their entities. */
    @JvmStatic
    fun escapeXmlEntities(text: String): String = buildString {
        for (c in text) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }
}
