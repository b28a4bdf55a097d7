/*
 * What the stand-in IDE reads from a plug-in's META-INF/plugin.xml: the tool windows, application
 * services, settings pages, startup activities and actions it registers, by class name.
 */
package ide.standin

import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class PluginXml(
    val name: String,
    /** Tool window id to factory class. */
    val toolWindows: Map<String, String>,
    val services: List<String>,
    /** Settings pages: display name to class. */
    val configurables: Map<String, String>,
    val startupActivities: List<String>,
    /** Actions in the Tools menu: text to class. */
    val toolsActions: Map<String, String>,
) {
    companion object {
        fun read(input: InputStream): PluginXml {
            val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).documentElement
            fun all(tag: String): List<Element> = root.getElementsByTagName(tag).let { n -> (0 until n.length).map { n.item(it) as Element } }
            return PluginXml(
                name = all("name").firstOrNull()?.textContent?.trim() ?: "plug-in",
                toolWindows = all("toolWindow").associate { it.getAttribute("id") to it.getAttribute("factoryClass") },
                services = all("applicationService").map { it.getAttribute("serviceImplementation") },
                configurables = all("applicationConfigurable").associate { it.getAttribute("displayName") to it.getAttribute("instance") },
                startupActivities = all("postStartupActivity").map { it.getAttribute("implementation") },
                toolsActions = all("action")
                    .filter { a -> a.getElementsByTagName("add-to-group").let { g -> (0 until g.length).any { (g.item(it) as Element).getAttribute("group-id") == "ToolsMenu" } } }
                    .associate { it.getAttribute("text") to it.getAttribute("class") },
            )
        }
    }
}
