/*
 * Carries a success flag and optional reason; the no-argument form gives false with null.
 */
package com.zenvatix.jetbrains

/** An [ok] flag with an optional [reason]. */
class CapResult() {
    var ok: Boolean = false
    var reason: String? = null

    constructor(ok: Boolean, reason: String?) : this() {
        this.ok = ok
        this.reason = reason
    }
}
