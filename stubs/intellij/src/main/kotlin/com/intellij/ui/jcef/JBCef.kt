/*
 * Stand-in for the IntelliJ Platform's JCEF wrappers over me.friwi:jcefmaven. JBCefApp starts the
 * one CefApp (natives from the class path only, windowed rendering, a fake media device) and hands
 * it out once its context is up; JBCefClient, JBCefBrowser and JBCefJSQuery wrap a CefClient, a
 * windowed CefBrowser and a CefMessageRouter (the page calls window.cefQuery).
 */
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import ide.standin.ConfigDir
import me.friwi.jcefmaven.CefAppBuilder
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter
import org.cef.CefApp
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefDisplayHandler
import org.cef.handler.CefLifeSpanHandlerAdapter
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.cef.handler.CefPermissionHandler
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JPanel

class JBCefApp private constructor(val cefApp: CefApp) {
    fun createClient() = JBCefClient(cefApp.createClient())

    companion object {
        private var instance: JBCefApp? = null

        /** Starts JCEF on first call and returns once its context is initialised. */
        @JvmStatic
        @Synchronized
        fun getInstance(): JBCefApp {
            instance?.let { return it }
            val up = CountDownLatch(1)
            val builder = CefAppBuilder()
            builder.setInstallDir(ConfigDir.path().resolve("jcef").toFile())
            builder.setMirrors(emptyList())
            builder.cefSettings.windowless_rendering_enabled = false
            builder.cefSettings.root_cache_path = ConfigDir.path().resolve("jcef-cache").toString()
            builder.addJcefArgs("--use-fake-device-for-media-stream", "--use-fake-ui-for-media-stream")
            builder.setAppHandler(object : MavenCefAppHandlerAdapter() {
                override fun onContextInitialized() = up.countDown()
            })
            val app = builder.build()
            // CEF initialises with its first client; this one only sets that going.
            app.createClient().dispose()
            check(up.await(60, TimeUnit.SECONDS)) { "the embedded browser did not start" }
            return JBCefApp(app).also { instance = it }
        }

        /** True where a display exists and the JCEF natives are on the class path. */
        @JvmStatic
        fun isSupported(): Boolean = !GraphicsEnvironment.isHeadless() &&
            JBCefApp::class.java.classLoader.getResource("me/friwi/jcefmaven/CefNativeBundle.class") != null
    }
}

/** One CefClient; the handlers given for a browser go to the client (it holds one of each). */
class JBCefClient(val cefClient: CefClient) : Disposable {
    /** Kept only: the published JCEF has no permission callback; Chromium's fake media UI grants instead. */
    val permissionHandlers = CopyOnWriteArrayList<CefPermissionHandler>()

    fun addLoadHandler(handler: CefLoadHandler, browser: CefBrowser) = apply { cefClient.addLoadHandler(handler) }

    fun addDisplayHandler(handler: CefDisplayHandler, browser: CefBrowser) = apply { cefClient.addDisplayHandler(handler) }

    fun addPermissionHandler(handler: CefPermissionHandler, browser: CefBrowser) = apply { permissionHandlers += handler }

    override fun dispose() = cefClient.dispose()
}

class JBCefBrowser private constructor(url: String?) : Disposable {
    val jbCefClient: JBCefClient = JBCefApp.getInstance().createClient()
    val cefBrowser: CefBrowser = jbCefClient.cefClient.createBrowser(url ?: "about:blank", false, false)
    /** The browser's windowed surface in a Swing panel. */
    val component: JComponent = JPanel(BorderLayout()).apply { add(cefBrowser.uiComponent, BorderLayout.CENTER) }
    private var created = false
    private var pendingUrl: String? = null

    init {
        // The native browser exists only once its component is first shown; a URL asked for
        // before then is loaded as soon as it does.
        jbCefClient.cefClient.addLifeSpanHandler(object : CefLifeSpanHandlerAdapter() {
            override fun onAfterCreated(b: CefBrowser?) {
                val url = synchronized(this@JBCefBrowser) { created = true; pendingUrl.also { pendingUrl = null } }
                url?.let { cefBrowser.loadURL(it) }
            }
        })
    }

    fun loadURL(url: String) {
        synchronized(this) { if (!created) { pendingUrl = url; return } }
        cefBrowser.loadURL(url)
    }

    override fun dispose() {
        cefBrowser.close(true)
        jbCefClient.dispose()
    }

    class Builder {
        private var url: String? = null

        fun setUrl(url: String?) = apply { this.url = url }

        fun build() = JBCefBrowser(url)
    }

    companion object {
        @JvmStatic
        fun createBuilder() = Builder()
    }
}

/** A query the page sends with the script [inject] returns; each handler gets the sent text. */
class JBCefJSQuery private constructor(private val browser: JBCefBrowser) : Disposable {
    class Response(val response: String?, val errCode: Int = 0, val errMsg: String? = null)

    private val handlers = CopyOnWriteArrayList<(String) -> Response?>()
    private val router: CefMessageRouter = CefMessageRouter.create()

    init {
        router.addHandler(object : CefMessageRouterHandlerAdapter() {
            override fun onQuery(b: CefBrowser?, frame: CefFrame?, queryId: Long, request: String?, persistent: Boolean, callback: CefQueryCallback?): Boolean {
                var answer: Response? = null
                for (h in handlers) answer = h(request ?: "") ?: answer
                if (answer != null && answer.errCode != 0) callback?.failure(answer.errCode, answer.errMsg)
                else callback?.success(answer?.response ?: "")
                return true
            }
        }, true)
        browser.jbCefClient.cefClient.addMessageRouter(router)
    }

    fun addHandler(handler: (String) -> Response?) {
        handlers += handler
    }

    /** Script that sends the value of the JavaScript expression [queryResult]. */
    fun inject(queryResult: String): String =
        "window.cefQuery({request: '' + ($queryResult), onSuccess: function(r) {}, onFailure: function(c, m) {}});"

    override fun dispose() {
        browser.jbCefClient.cefClient.removeMessageRouter(router)
        router.dispose()
    }

    companion object {
        @JvmStatic
        fun create(browser: JBCefBrowser) = JBCefJSQuery(browser)
    }
}
