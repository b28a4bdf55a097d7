/*
 * Stand-in for org.cef.handler.CefPermissionHandler of the IDE's own JCEF build (the published
 * jcef-api has no such type): asked when a page wants the camera or microphone.
 */
package org.cef.handler

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefMediaAccessCallback

interface CefPermissionHandler {
    /** True when this handler has answered (or will answer) through [callback]. */
    fun onRequestMediaAccessPermission(
        b: CefBrowser?, frame: CefFrame?, requestingUrl: String?,
        requestedPermissions: Int, callback: CefMediaAccessCallback?,
    ): Boolean
}
