/*
 * The plug-in's own version, read once from the <version> of its META-INF/plugin.xml.
 */
package com.zenvatix.jetbrains

/** The version the plug-in's plugin.xml gives. */
object ExtensionVersion {
    /** "unknown" when plugin.xml cannot be read or names no version. */
    val value: String by lazy {
        val xml = ExtensionVersion::class.java.getResourceAsStream("/META-INF/plugin.xml")
            ?.use { String(it.readAllBytes(), Charsets.UTF_8) }
        xml?.let { Regex("<version>\\s*([^<]+?)\\s*</version>").find(it)?.groupValues?.get(1) } ?: "unknown"
    }
}
