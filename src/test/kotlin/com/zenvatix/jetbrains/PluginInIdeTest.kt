/*
 * The plug-in's part in the IDE: plugin.xml registers each part and the IDE can make it (job 1);
 * the tool window keeps its button and shows the notice where the browser is not supported (2);
 * the action opens the chat and needs a project (3); the dev start opens the panel only with its
 * property (5); the page's theme CSS follows the IDE's colours and fonts (6).
 */
package com.zenvatix.jetbrains

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBLabel
import java.awt.Color
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.w3c.dom.Element

/**
 * Runs the plug-in's IDE parts against a Project based in the JVM temp folder and a ZenvaTix tool
 * window registered on it up front, which the factory, the action and the startup activity all
 * reach by that id; every visibility check reads this one window. Tests that change UI state
 * settle it with flushUi before asserting. plugin.xml is read from the class path, and each class
 * it names is built through its no-argument constructor.
 */
class PluginInIdeTest {
    private val project = Project(System.getProperty("java.io.tmpdir"), "p")
    private val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow("ZenvaTix")

    /**
     * invokeAndWait with an empty block returns only once every event queued before it has run.
     */
    private fun flushUi() = SwingUtilities.invokeAndWait {}

    @Test
    fun pluginXmlRegistersEachPartAndTheIdeMakesIt() {
        val xml = javaClass.getResourceAsStream("/META-INF/plugin.xml")!!
            .use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
        // Only the first element of each tag is read.
        fun attr(tag: String, name: String) = (xml.getElementsByTagName(tag).item(0) as Element).getAttribute(name)
        fun make(tag: String, name: String): Any = Class.forName(attr(tag, name)).getDeclaredConstructor().newInstance()
        assertEquals("ZenvaTix", attr("toolWindow", "id"))
        assertTrue(make("toolWindow", "factoryClass") is ToolWindowFactory)
        assertTrue(make("action", "class") is AnAction)
        assertEquals("ToolsMenu", attr("add-to-group", "group-id"))
        assertTrue(make("applicationConfigurable", "instance") is Configurable)
        assertTrue(make("applicationService", "serviceImplementation") is PersistentStateComponent<*>)
        assertTrue(make("postStartupActivity", "implementation") is ProjectActivity)
        // The version in plugin.xml must match ExtensionVersion.value.
        assertEquals(xml.getElementsByTagName("version").item(0).textContent, ExtensionVersion.value)
    }

    @Test
    fun toolWindowKeepsItsButtonAndShowsTheNoticeWithoutTheBrowser() {
        val factory = ChatToolWindowFactory()
        factory.init(toolWindow)
        // The button is hidden after init, and after the queue is flushed it must be back, so the
        // factory restores it from a queued UI event.
        toolWindow.isShowStripeButton = false
        flushUi()
        assertTrue(toolWindow.isShowStripeButton)
        // Without the embedded browser the only content is a label notice, and no commands are put
        // on the project.
        factory.createToolWindowContent(project, toolWindow)
        val notice = toolWindow.contentManager.contents.single().component as JBLabel
        assertTrue(notice.text.contains("needs the editor's embedded browser"))
        assertNull(project.getUserData(ZenvaTixCommands.KEY))
    }

    @Test
    fun openChatNeedsAProjectAndShowsTheChat() {
        val action = ZenvaTixOpenChatAction()
        val p = Presentation()
        // A null project disables the action.
        action.update(AnActionEvent(null, p))
        assertFalse(p.isEnabled)
        action.update(AnActionEvent(project, p))
        assertTrue(p.isEnabled)
        // With no commands published, the action shows the tool window itself.
        action.actionPerformed(AnActionEvent(project, p))
        assertTrue(toolWindow.isVisible)
        toolWindow.hide()
        // Once the tool window publishes its commands, the action goes through them.
        var opened = 0
        project.putUserData(ZenvaTixCommands.KEY, object : ZenvaTixCommands { override fun openChat() { opened++ } })
        action.actionPerformed(AnActionEvent(project, p))
        assertEquals(1, opened)
        // Going through the commands leaves the hidden window hidden.
        assertFalse(toolWindow.isVisible)
    }

    @Test
    fun devStartOpensThePanelOnlyWithItsProperty() {
        // execute is a suspend function, so startCoroutine starts it on this thread with no
        // dispatcher, and getOrThrow rethrows any failure.
        fun start() = suspend { DevOpenPanel().execute(project) }
            .startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
        start()
        flushUi()
        assertFalse(toolWindow.isVisible)
        // The property is cleared in finally, so later tests start without it.
        System.setProperty("zenvatix.dev.openPanel", "true")
        try {
            start()
            flushUi()
            assertTrue(toolWindow.isVisible)
        } finally {
            System.clearProperty("zenvatix.dev.openPanel")
        }
    }

    @Test
    fun themeCssFollowsTheIdeColoursAndFonts() {
        // Only the background, foreground, UI font and size vary; the third colour becomes the
        // panel border, #444444 below, and the editor font's ;} tail must not reach the CSS.
        fun base(bg: Color, fg: Color, font: String, size: Int) =
            ThemeCss.Base(bg, fg, Color(0x44, 0x44, 0x44), Color.BLACK, Color.GRAY, Color.WHITE, font, size, "JetBrains Mono;}")
        val dark = ThemeCss.build(base(Color(43, 43, 43), Color(0xdd, 0xdd, 0xdd), "Inter", 30))
        assertTrue(dark.startsWith(":root{") && dark.endsWith("}"))
        assertTrue(dark.contains("--vscode-editor-background:#2b2b2b;--vscode-editor-foreground:#dddddd;"))
        // Size 30 comes out as 24px here, and size 8 as 10px below.
        assertTrue(dark.contains("--vscode-font-family:\"Inter\", system-ui, sans-serif;--vscode-font-size:24px;"))
        assertTrue(dark.contains("--vscode-editor-font-family:\"JetBrains Mono\", Consolas, monospace;"))
        // Raised surfaces lighten on a dark theme and darken on a light one.
        assertTrue(dark.contains("--vscode-editorWidget-background:#363636;"))
        val light = ThemeCss.build(base(Color.WHITE, Color.BLACK, "", 8))
        assertTrue(light.contains("--vscode-editorWidget-background:#f7f7f7;--vscode-panel-border:#444444;"))
        // An empty UI font name leaves only the fallback families.
        assertTrue(light.contains("--vscode-font-family:system-ui, sans-serif;--vscode-font-size:10px;"))
    }
}
