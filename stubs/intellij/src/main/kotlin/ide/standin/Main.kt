/*
 * The stand-in IDE's launcher. It does the IDE's part for one plug-in and no more: reads the
 * plug-in's META-INF/plugin.xml from the class path, opens the project folder it is given (none:
 * no project), creates the application services (each @State component loaded from the store
 * first), and shows a main window with the plug-in's tool windows beside the project's files
 * (init at once, content on first show), its actions under Tools, its settings pages under
 * File > Settings (OK/Apply/Cancel call isModified/apply/reset/disposeUIResources), a look-and-feel
 * switch under View, and runs its startup activities. @State components are saved on Apply/OK and
 * on exit.
 */
package ide.standin

import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.jcef.JBCefApp
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.UIManager
import javax.swing.WindowConstants
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import javax.swing.plaf.ColorUIResource
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.cef.CefApp

fun main(args: Array<String>) {
    val folder = args.firstOrNull()?.let { File(it).absoluteFile }
    require(folder == null || folder.isDirectory) { "not a folder: $folder" }
    val xml = Thread.currentThread().contextClassLoader.getResource("META-INF/plugin.xml")
        ?: error("no META-INF/plugin.xml on the class path")
    val plugin = xml.openStream().use { PluginXml.read(it) }
    val app = ApplicationManager.getApplication()
    app.serviceCreated = { StateStore.load(it) }
    // JCEF is started here, off the UI thread, so the tool window finds its context up.
    if (plugin.toolWindows.isNotEmpty() && JBCefApp.isSupported()) {
        runCatching { JBCefApp.getInstance() }.onFailure { System.err.println("the embedded browser did not start: $it") }
    }
    // Every registered application service is created here at launch, unlike the platform, which
    // creates application services lazily on first request unless they are marked for preloading.
    plugin.services.forEach { cls -> runCatching { app.getService(Class.forName(cls)) }.onFailure { failed(cls, it) } }
    val project = folder?.let { Project(it.path, it.name) }
    SwingUtilities.invokeAndWait { MainWindow(plugin, project).isVisible = true }
    if (project != null) for (cls in plugin.startupActivities) {
        val activity = make<ProjectActivity>(cls) ?: continue
        val run: suspend () -> Unit = { activity.execute(project) }
        // The activity runs on the calling thread with no dispatcher up to its first suspension,
        // whereas the platform runs project activities in its own coroutine scope in the
        // background.
        run.startCoroutine(Continuation(EmptyCoroutineContext) { r -> r.exceptionOrNull()?.printStackTrace() })
    }
}

/** A new instance of the registered class [cls]; null (and said on standard error) when it cannot be made. */
inline fun <reified T> make(cls: String): T? =
    runCatching { Class.forName(cls).getDeclaredConstructor().newInstance() as T }.onFailure { failed(cls, it) }.getOrNull()

fun failed(cls: String, e: Throwable) = System.err.println("plug-in class $cls could not be made: $e")

/** The IDE frame: project files in the middle, tool windows at the right with their stripe buttons. */
class MainWindow(private val plugin: PluginXml, private val project: Project?) : JFrame() {
    private val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT).apply { resizeWeight = 0.45 }
    private val stripe = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    private val buttons = LinkedHashMap<ToolWindow, JToggleButton>()

    init {
        title = (project?.name?.let { "$it - " } ?: "") + "IDE stand-in"
        defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = exit()
        })
        jMenuBar = JMenuBar().apply {
            add(JMenu("File").apply {
                add(JMenuItem("Settings...").apply { addActionListener { openSettings() } })
                add(JMenuItem("Exit").apply { addActionListener { exit() } })
            })
            add(toolsMenu())
            add(JMenu("View").apply {
                add(JCheckBoxMenuItem("Dark look and feel").apply { addActionListener { setDark(isSelected) } })
            })
        }
        split.leftComponent = projectView()
        contentPane.add(split, BorderLayout.CENTER)
        contentPane.add(stripe, BorderLayout.EAST)
        if (project != null) openToolWindows(project)
        size = Dimension(1200, 760)
        setLocationRelativeTo(null)
    }

    private fun projectView(): JPanel = JPanel(BorderLayout()).apply {
        val dir = project?.basePath?.let { File(it) }
        add(JLabel(dir?.path ?: "No project open"), BorderLayout.NORTH)
        val names = dir?.listFiles()?.map { if (it.isDirectory) it.name + "/" else it.name }?.sorted().orEmpty()
        add(JScrollPane(JList(names.toTypedArray())), BorderLayout.CENTER)
    }

    /** Registers each tool window, calls the factory's init, and makes the content when first shown. */
    private fun openToolWindows(project: Project) {
        val manager = ToolWindowManager.getInstance(project)
        for ((id, cls) in plugin.toolWindows) {
            // Each factory is registered without asking whether its tool window should be
            // available, a check the platform makes before showing the window.
            val factory = make<ToolWindowFactory>(cls) ?: continue
            val tw = manager.registerToolWindow(id)
            var made = false
            tw.presenter = { w, visible ->
                onUi {
                    if (visible && !made) {
                        made = true
                        factory.createToolWindowContent(project, w)
                    }
                    split.rightComponent = if (visible) w.component else null
                    if (visible) split.setDividerLocation(0.45)
                    split.revalidate()
                    refreshStripe()
                }
            }
            val button = JToggleButton(id).apply {
                addActionListener { if (isSelected) tw.show() else tw.hide() }
            }
            buttons[tw] = button
            stripe.add(button)
            factory.init(tw)
        }
        stripe.add(Box.createVerticalGlue())
        project.messageBus.connect(project).subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
            override fun stateChanged(toolWindowManager: ToolWindowManager) = onUi { refreshStripe() }
        })
        refreshStripe()
    }

    private fun refreshStripe() = buttons.forEach { (tw, b) ->
        b.isVisible = tw.isShowStripeButton
        b.isSelected = tw.isVisible
    }

    /** The plug-in's Tools actions, updated each time the menu opens. */
    private fun toolsMenu() = JMenu("Tools").apply {
        val items = plugin.toolsActions.mapNotNull { (text, cls) ->
            val action = make<AnAction>(cls) ?: return@mapNotNull null
            JMenuItem(text).apply {
                addActionListener { action.actionPerformed(AnActionEvent(project, Presentation())) }
                putClientProperty(AnAction::class.java, action)
            }
        }
        items.forEach { add(it) }
        addMenuListener(object : MenuListener {
            override fun menuSelected(e: MenuEvent) = items.forEach { item ->
                val p = Presentation()
                (item.getClientProperty(AnAction::class.java) as AnAction).update(AnActionEvent(project, p))
                // Only the enabled and visible flags are read back from the presentation; text,
                // description or icon set in update never reach the menu item, unlike the
                // platform's menus.
                item.isEnabled = p.isEnabled
                item.isVisible = p.isVisible
            }
            override fun menuDeselected(e: MenuEvent) {}
            override fun menuCanceled(e: MenuEvent) {}
        })
    }

    /** The plug-in's settings pages in one dialog; made anew each time, as the IDE does. */
    fun openSettings() {
        val pages = plugin.configurables.values.mapNotNull { make<Configurable>(it) }
        val dialog = JDialog(this, "Settings", true)
        val tabs = JTabbedPane()
        pages.forEach { page ->
            tabs.addTab(page.getDisplayName(), page.createComponent())
            page.reset()
        }
        val apply = JButton("Apply")
        val close = { cancel: Boolean ->
            pages.forEach { if (cancel) it.reset(); it.disposeUIResources() }
            dialog.dispose()
        }
        val applyAll = {
            pages.forEach { if (it.isModified()) it.apply() }
            saveStates()
        }
        apply.addActionListener { applyAll() }
        val poll = Timer(300) { apply.isEnabled = pages.any { it.isModified() } }
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = close(true)
            override fun windowClosed(e: WindowEvent) = poll.stop()
        })
        dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        val row = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(JButton("OK").apply { addActionListener { applyAll(); close(false) } })
            add(JButton("Cancel").apply { addActionListener { close(true) } })
            add(apply)
        }
        dialog.contentPane.add(tabs, BorderLayout.CENTER)
        dialog.contentPane.add(row, BorderLayout.SOUTH)
        dialog.size = Dimension(760, 620)
        dialog.setLocationRelativeTo(this)
        poll.start()
        dialog.isVisible = true
    }

    /** Switches between the light and a dark look and feel and tells the listeners. */
    private fun setDark(dark: Boolean) {
        val colors = mapOf(
            "Panel.background" to Color(0x2B2D30), "Label.foreground" to Color(0xDFE1E5),
            "TextField.background" to Color(0x1E1F22), "TextField.foreground" to Color(0xDFE1E5),
            "Separator.foreground" to Color(0x43454A), "CheckBox.background" to Color(0x2B2D30),
            "CheckBox.foreground" to Color(0xDFE1E5), "List.background" to Color(0x1E1F22),
            "List.foreground" to Color(0xDFE1E5), "ToggleButton.background" to Color(0x3C3F41),
            "ToggleButton.foreground" to Color(0xDFE1E5),
        )
        // Only these UIManager colours change, and clearing them with null restores the light
        // ones; the platform instead installs a whole other look and feel before publishing the
        // change.
        colors.forEach { (k, c) -> UIManager.put(k, if (dark) ColorUIResource(c) else null) }
        Window.getWindows().forEach { SwingUtilities.updateComponentTreeUI(it) }
        ApplicationManager.getApplication().messageBus.syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged()
    }

    private fun saveStates() = ApplicationManager.getApplication().createdServices().forEach {
        runCatching { StateStore.save(it) }.onFailure { e -> System.err.println("could not save ${it.javaClass.name}: $e") }
    }

    /** Saves the @State components, closes the project, shuts the browser down and ends the process. */
    fun exit() {
        saveStates()
        project?.let { Disposer.dispose(it) }
        dispose()
        Thread {
            if (CefApp.getState() == CefApp.CefAppState.INITIALIZED) {
                CefApp.getInstance().dispose()
                val deadline = System.currentTimeMillis() + 10_000
                while (CefApp.getState() != CefApp.CefAppState.TERMINATED && System.currentTimeMillis() < deadline) Thread.sleep(100)
            }
            System.exit(0)
        }.start()
    }

    private fun onUi(work: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) work() else SwingUtilities.invokeLater(work)
}
