/*
 * Hosts an embedded browser that shows a page served from in-memory resources and carries JSON
 * messages both ways. A scheme handler registered once for the whole process answers each request
 * by finding the owning host in a shared list, and returns bytes from PanelResources along with
 * that host's send script. Outgoing messages and theme CSS are run as scripts, but only once the
 * page has loaded. Incoming JSON goes through a single-thread executor to onMessage. Disposing
 * stops repaints, shuts the executor, and disposes the browser, query, listeners and scheme entry
 * along with the host.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.util.ui.UIUtil
import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.WindowEvent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.SwingUtilities
import org.cef.CefApp
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefMediaAccessCallback
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefPermissionHandler
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * The panel's browser. The page is served from `https://zenvatix.local/` out of the plugin's resources
 * ([PanelResources]); messages reach it through `window.postMessage` and come back through a [JBCefJSQuery].
 * The editor's theme is pushed into the running page as CSS.
 */
class WebviewHost(parent: Disposable) : Disposable, Panel {

    private val log = Logger.getInstance(WebviewHost::class.java)
    private val browser: JBCefBrowser
    private val query: JBCefJSQuery
    /**
     * Becomes true when the served page finishes loading in the main frame, or when any message
     * arrives from it. Until then, post and applyTheme drop their work rather than queue it.
     */
    private val loaded = AtomicBoolean(false)
    /**
     * Checked by posted repaints so that none touch the browser after dispose.
     */
    @Volatile private var disposed = false
    /**
     * Volatile because the scheme handler reads it on a CEF thread. It is set in init, before
     * load() can request a served page.
     */
    @Volatile private var sendJs: String? = null

    /** Runs panel message handlers one at a time, off the JCEF callback thread. */
    private val inbox: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ZenvaTix panel messages").apply { isDaemon = true }
    }

    /**
     * Read once per incoming message, so a newly set handler sees only messages received after it
     * is set. With no handler set, parsed messages are dropped.
     */
    @Volatile var onMessage: ((JsonObject) -> Unit)? = null

    init {
        // Registered with the parent first, so disposing the parent also disposes the browser,
        // query and listeners that are registered on this host below.
        Disposer.register(parent, this)
        // The scheme is registered before the browser exists, so the first request for a served
        // page already finds a factory.
        registerScheme()

        browser = JBCefBrowser.createBuilder().setUrl("about:blank").build()
        Disposer.register(this, browser)

        // Messages from the page arrive here as JSON text.
        query = JBCefJSQuery.create(browser)
        Disposer.register(this, query)
        query.addHandler { payload ->
            receive(payload)
            // Returning null sends no reply back to the page's query call.
            null
        }

        // The script that sends `s` to the host; handed to the page along with its served resources.
        sendJs = query.inject("s")

        browser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadEnd(b: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
                // The initial about:blank load and subframe loads are ignored, so the theme and
                // messages wait for the served page.
                if (frame?.isMain == true && b?.url?.startsWith(PanelResources.ORIGIN) == true) {
                    loaded.set(true)
                    applyTheme()
                }
            }
        }, browser.cefBrowser)

        // The page's tooltips are shown as Swing tooltips on the browser's component.
        browser.jbCefClient.addDisplayHandler(object : CefDisplayHandlerAdapter() {
            override fun onTooltip(b: CefBrowser?, text: String?): Boolean {
                val tip = text?.takeIf { it.isNotBlank() }
                Ui.post { (browser.cefBrowser.uiComponent as? JComponent ?: browser.component).toolTipText = tip }
                // Returning true claims the tooltip for this handler. Blank text clears the Swing
                // tooltip.
                return true
            }
        }, browser.cefBrowser)

        // Media requests are granted as far as PanelResources allows for audio capture (1); otherwise cancelled.
        browser.jbCefClient.addPermissionHandler(object : CefPermissionHandler {
            override fun onRequestMediaAccessPermission(
                b: CefBrowser?, frame: CefFrame?, requestingUrl: String?,
                requestedPermissions: Int, callback: CefMediaAccessCallback?,
            ): Boolean {
                // A result of 0 means nothing is granted; any other value is passed on as the
                // granted permission mask.
                when (val granted = PanelResources.mediaGranted(requestingUrl, requestedPermissions, 1)) {
                    0 -> callback?.Cancel()
                    else -> callback?.Continue(granted)
                }
                // The request is always claimed here, so CEF's default handling never applies.
                return true
            }
        }, browser.cefBrowser)

        // Follow the IDE: when the editor's theme changes, recolor the page in place.
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(LafManagerListener.TOPIC, LafManagerListener { applyTheme() })

        // Repaint when the window holding the browser is activated.
        val onWindow = AWTEventListener { e ->
            if (e.id == WindowEvent.WINDOW_ACTIVATED &&
                (e as WindowEvent).window == SwingUtilities.getWindowAncestor(browser.component)
            ) redraw()
        }
        // The listener sees every window's events and is filtered above to the browser's window.
        // The Toolkit keeps it until it is removed.
        Toolkit.getDefaultToolkit().addAWTEventListener(onWindow, AWTEvent.WINDOW_EVENT_MASK)
        Disposer.register(this) { Toolkit.getDefaultToolkit().removeAWTEventListener(onWindow) }
    }

    val component: JComponent get() = browser.component

    /** Nudges the browser's surface to repaint; logs the result when it follows a message of type [after]. */
    private fun redraw(after: String? = null) {
        Ui.post {
            // The check runs in the posted task rather than in the caller, since dispose or hiding
            // may happen between scheduling and running.
            if (disposed || !browser.component.isShowing) return@post
            val n = Redraw.nudge(browser.cefBrowser)
            // Only repaints that follow a message are logged; window activation passes no type.
            if (after != null) Log.write("redraw after $after: $n of 2")
        }
    }

    /** Loads `index.html` from the packaged resources. */
    fun load() = browser.loadURL(PanelResources.START_URL)

    /** Delivers a raw payload already shaped for the panel. */
    override fun post(message: JsonObject?) {
        // Messages posted before the page has loaded are discarded, not buffered.
        if (message == null || !loaded.get()) return
        // The JSON text is inlined as a JavaScript object literal and posted to the page's own
        // window with any target origin.
        run("window.postMessage(${Json.stringify(message)}, '*');")
        val type = message.str("type")
        // Repaint again after the delays Redraw gives for this message type.
        Redraw.after(type).forEach { ms -> Bg.later(ms) { redraw(type) } }
    }

    /** Pushes the live editor theme into the running page. */
    fun applyTheme() {
        // Before the served page loads there is nothing to recolor; onLoadEnd calls this again
        // once it does.
        if (!loaded.get()) return
        val app = ApplicationManager.getApplication()
        val apply = Runnable {
            val css = try {
                ThemeCss.build(readTheme())
            } catch (e: Exception) {
                log.warn("ZenvaTix: the editor theme could not be read", e)
                // A failed read leaves the page's current theme in place.
                return@Runnable
            }
            // Only the text of an existing style element with id nc-theme is replaced. If the page
            // has no such element, the script does nothing.
            run("(function(){var s=document.getElementById('nc-theme');if(s){s.textContent=${Json.stringify(css)};}})();")
        }
        // The theme is read from Swing and editor settings on the event dispatch thread; a call
        // from any other thread is deferred there.
        if (app.isDispatchThread) apply.run() else app.invokeLater(apply)
    }

    private fun run(js: String) {
        try {
            val cef = browser.cefBrowser
            cef.executeJavaScript(js, cef.url ?: PanelResources.START_URL, 0)
        } catch (e: Exception) {
            // Script failures are logged and swallowed, so post and applyTheme never throw from
            // here.
            log.warn("ZenvaTix: a script could not be run in the panel", e)
        }
    }

    private fun receive(payload: String) {
        // Text that does not parse as a JSON object is dropped.
        val obj = Json.parseObject(payload) ?: return
        // A message from the page also enables post and applyTheme.
        loaded.set(true)
        val handler = onMessage ?: return
        try {
            // The single daemon thread runs handlers one at a time in arrival order and keeps
            // JCEF's callback thread free.
            inbox.execute {
                try {
                    handler(obj)
                } catch (e: Throwable) {
                    // A failing handler is logged with its message type and does not stop later
                    // messages.
                    log.warn("ZenvaTix: a panel message could not be handled: ${obj.str("type")}", e)
                }
            }
        } catch (_: RejectedExecutionException) {
            // The host has been disposed; the message is moot.
        }
    }

    /**
     * Gathers colors and fonts from the Swing look-and-feel and the global editor scheme, in the
     * order ThemeCss.Base takes them.
     */
    private fun readTheme(): ThemeCss.Base {
        val p = UIUtil.getPanelBackground()
        val text = UIUtil.getLabelForeground()
        val font = UIUtil.getLabelFont()
        val scheme = EditorColorsManager.getInstance().globalScheme
        return ThemeCss.Base(
            p,
            text,
            JBColor.border(),
            UIUtil.getTextFieldBackground(),
            JBColor.border(),
            UIUtil.getTextFieldForeground(),
            font.family,
            font.size,
            scheme.editorFontName,
        )
    }

    override fun dispose() {
        disposed = true
        // shutdownNow drops queued messages and interrupts a running handler. Later arrivals are
        // rejected and ignored in receive.
        inbox.shutdownNow()
    }

    private fun registerScheme() {
        JBCefApp.getInstance() // JCEF is set up before the scheme is registered
        synchronized(HOSTS) {
            HOSTS += this
            // Only the first host registers the factory. Later hosts just join HOSTS, which the
            // factory searches on every request.
            if (REGISTERED.compareAndSet(false, true)) {
                // Registered once, process-wide; dispatches each request to the host that owns the browser.
                CefApp.getInstance().registerSchemeHandlerFactory("https", PanelResources.HOST) { b, _, _, request ->
                    val host = synchronized(HOSTS) { HOSTS.firstOrNull { it.owns(b) } }
                    // host is null when no live host owns the requesting browser, and then the
                    // page is served without a send script.
                    PanelResourceHandler(PanelResources.serve(request?.url, host?.sendJs))
                }
            }
        }
        // Removes the host so that, after dispose, the factory no longer matches requests to its
        // browser.
        Disposer.register(this) { synchronized(HOSTS) { HOSTS -= this } }
    }

    /**
     * Browsers are matched by CEF identifier, not by object identity.
     */
    private fun owns(b: CefBrowser?) = b != null && b.identifier == browser.cefBrowser.identifier

    companion object {
        private val REGISTERED = AtomicBoolean(false)
        /**
         * Holds the live hosts; every access, whether from registration, removal or a scheme
         * request, is guarded by this list's own monitor.
         */
        private val HOSTS = ArrayList<WebviewHost>()

        fun supported(): Boolean = try {
            JBCefApp.isSupported().also {
                if (!it) Log.write("the editor says its embedded browser is not supported here (JBCefApp.isSupported() = false)")
            }
        } catch (e: Throwable) {
            // Any failure to reach the embedded browser counts as unsupported, and is logged.
            Log.write("the editor's embedded browser could not be reached: ${e.javaClass.name}: ${e.message}")
            false
        }
    }

    /**
     * Streams one in-memory response to CEF, keeping the read position in offset.
     */
    class PanelResourceHandler(private val served: PanelResources.Served?) : CefResourceHandlerAdapter() {
        private var offset = 0

        override fun processRequest(request: CefRequest?, callback: CefCallback?): Boolean {
            // The content is already in memory, so the request proceeds at once.
            callback?.Continue()
            return true
        }

        override fun getResponseHeaders(response: CefResponse?, responseLength: IntRef?, redirectUrl: StringRef?) {
            val s = served
            if (s == null) {
                // A null result from PanelResources becomes an empty 404 response.
                response?.status = 404
                responseLength?.set(0)
                return
            }
            response?.status = 200
            response?.mimeType = s.mimeType
            // no-store makes every load read the resources again instead of using a cached copy.
            response?.setHeaderByName("Cache-Control", "no-store", true)
            responseLength?.set(s.bytes.size)
        }

        override fun readResponse(dataOut: ByteArray?, bytesToRead: Int, bytesRead: IntRef?, callback: CefCallback?): Boolean {
            val bytes = served?.bytes
            // Returning false with 0 bytes read ends the response, either when all bytes have been
            // sent or when there is nothing to send.
            if (bytes == null || dataOut == null || offset >= bytes.size) {
                bytesRead?.set(0)
                return false
            }
            // For example, a 10000-byte file read in 4096-byte chunks yields 4096, 4096, then
            // 1808; offset then reaches 10000, and the next call ends the response.
            val n = minOf(bytesToRead, bytes.size - offset)
            System.arraycopy(bytes, offset, dataOut, 0, n)
            offset += n
            bytesRead?.set(n)
            return true
        }

        override fun cancel() {}
    }
}
