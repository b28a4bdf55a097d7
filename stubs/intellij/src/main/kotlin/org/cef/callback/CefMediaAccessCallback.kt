/*
 * Stand-in for org.cef.callback.CefMediaAccessCallback of the IDE's own JCEF build: grants a mask
 * of media permissions or refuses them all.
 */
package org.cef.callback

@Suppress("FunctionName")
interface CefMediaAccessCallback {
    fun Continue(allowedPermissions: Int)

    fun Cancel()
}
