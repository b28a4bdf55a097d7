/*
 * Holds one recovery outcome in mutable fields. Both factories fill them: a followed kind is
 * always marked listed, while a wait has kind "wait" and takes the caller's listed flag.
 */
package com.zenvatix.jetbrains

/** The server's recommendation seen through this client's rules: follow it, or wait. */
internal class RecoveryDecision {
    var kind: String? = null
    var runId: String? = null
    var requestId: String? = null
    var why: String? = null
    var listed: Boolean = false
    var pause: String? = null

    companion object {
        /**
         * requestId and pause are never set by either factory, so they stay null.
         */
        fun of(kind: String, runId: String?, why: String): RecoveryDecision {
            val decision = RecoveryDecision()
            decision.kind = kind
            decision.runId = runId
            decision.why = why
            decision.listed = true
            return decision
        }

        fun wait(listed: Boolean, why: String): RecoveryDecision {
            val decision = RecoveryDecision()
            decision.kind = "wait"
            decision.listed = listed
            decision.why = why
            return decision
        }
    }
}
