/*
 * The stand-in IDE's store for @State components: each component's state bean is kept as
 * <component name="..."><option name="..." value="..."/></component> in the XML file its @Storage
 * names, under the configuration folder's options/ folder. load fills a fresh bean and hands it to
 * loadState; save writes what getState returns.
 */
package ide.standin

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import java.beans.Introspector
import java.beans.PropertyDescriptor
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

object StateStore {
    private fun fileOf(state: State): Path =
        ConfigDir.path().resolve("options").resolve(state.storages.firstOrNull()?.value?.ifEmpty { null } ?: "other.xml")

    /**
     * Only getter-and-setter bean properties are stored here, while IntelliJ's serializer also
     * stores public fields.
     */
    private fun properties(cls: Class<*>): List<PropertyDescriptor> =
        Introspector.getBeanInfo(cls).propertyDescriptors.filter { it.readMethod != null && it.writeMethod != null }

    /** Hands the stored state to [component] when it is a @State component with a stored entry. */
    @Suppress("UNCHECKED_CAST")
    fun load(component: Any) {
        val ann = component.javaClass.getAnnotation(State::class.java) ?: return
        if (component !is PersistentStateComponent<*>) return
        val file = fileOf(ann)
        if (!Files.exists(file)) return
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile())
        val entry = doc.documentElement.childElements().firstOrNull { it.getAttribute("name") == ann.name } ?: return
        val values = entry.childElements().associate { it.getAttribute("name") to it.getAttribute("value") }
        val bean = component.getState()?.javaClass?.getDeclaredConstructor()?.newInstance() ?: return
        for (p in properties(bean.javaClass)) {
            val text = values[p.name] ?: continue
            // Only String, Int, Long and Boolean options are read back in this stub, and text that
            // fails to parse is skipped, so the bean keeps its default; IntelliJ's XmlSerializer
            // also restores enums, collections and nested beans. Save still writes any property
            // type through toString.
            val value: Any? = when (p.propertyType) {
                String::class.java -> text
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> text.toIntOrNull()
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> text.toLongOrNull()
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> text.toBoolean()
                else -> null
            } ?: continue
            p.writeMethod.invoke(bean, value)
        }
        (component as PersistentStateComponent<Any>).loadState(bean)
    }

    /** Writes [component]'s getState into its file, keeping the file's other entries. */
    fun save(component: Any) {
        val ann = component.javaClass.getAnnotation(State::class.java) ?: return
        val bean = (component as? PersistentStateComponent<*>)?.getState() ?: return
        val file = fileOf(ann)
        Files.createDirectories(file.parent)
        val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        val doc = if (Files.exists(file)) builder.parse(file.toFile()) else builder.newDocument().also { it.appendChild(it.createElement("application")) }
        val root = doc.documentElement
        (0 until root.childNodes.length).map { root.childNodes.item(it) }
            .filter { it is Element && it.getAttribute("name") == ann.name || it !is Element && it.textContent.isBlank() }
            .forEach { root.removeChild(it) }
        val entry = doc.createElement("component").also { it.setAttribute("name", ann.name) }
        for (p in properties(bean.javaClass)) {
            val value = p.readMethod.invoke(bean) ?: continue
            entry.appendChild(doc.createElement("option").also {
                it.setAttribute("name", p.name)
                it.setAttribute("value", value.toString())
            })
        }
        doc.documentElement.appendChild(entry)
        val out = TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.INDENT, "yes") }
        Files.newBufferedWriter(file).use { out.transform(DOMSource(doc), StreamResult(it)) }
    }

    private fun Element.childElements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
}
