/*
 * Carries a parked backend response as an exception, so callers can catch it apart from ordinary
 * failures and resume under the listed run ids. from reads the JSON error body. The constructor
 * also accepts a null id list and stores an empty list in its place.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject

/**
 * Signals that the backend parked the task at a safe point instead of failing it; the run
 * is resumable under the ids in [runIds] (`run_id` and/or `loop_run_id`).
 *
 * [retryAfterMs] comes from the body's `retry_after` (via [Recovery.retryAfterMs]), else
 * the header value passed in.
 */
class ParkedException(
    /** The machine reason; `"shutdown"` when the body carries none. */
    val reason: String,
    runIds: List<String>?,
    /** How long to wait before retrying, in milliseconds; null = no hint. */
    val retryAfterMs: Int?,
) : Exception("the task stopped at a safe point ($reason)") {

    /** Recoverable run ids the body carried (`run_id` and/or `loop_run_id`; possibly none). */
    val runIds: List<String> = runIds ?: ArrayList()

    companion object {
        /**
         * Build from the error body. Collects every non-empty `run_id` / `loop_run_id`, takes
         * `reason` (else `code`), defaulting an absent/blank one to `"shutdown"`. The retry hint
         * prefers the body's `retry_after`, falling back to [headerRetryAfterMs].
         */
        fun from(body: JsonObject?, headerRetryAfterMs: Int? = null): ParkedException {
            val ids = mutableListOf<String>()
            // run_id is checked before loop_run_id, and the list keeps that order; a key holding a
            // number, an object or an empty string is skipped.
            for (key in arrayOf("run_id", "loop_run_id")) {
                val el = body?.get(key) ?: continue
                if (el.isJsonPrimitive && el.asJsonPrimitive.isString && el.asString.isNotEmpty()) {
                    ids.add(el.asString)
                }
            }
            // A present "reason" key blocks "code", even when it is blank or not a string, and in
            // that case the result is "shutdown".
            val reasonEl = body?.get("reason") ?: body?.get("code")
            val reason = if (reasonEl != null && reasonEl.isJsonPrimitive
                && reasonEl.asJsonPrimitive.isString && reasonEl.asString.isNotEmpty()) {
                reasonEl.asString
            } else {
                "shutdown"
            }
            // The header value is used only when retryAfterMs returns null for the body's entry,
            // for example when there is no retry_after key.
            val retryAfter = Recovery.retryAfterMs(body?.get("retry_after")) ?: headerRetryAfterMs
            return ParkedException(reason, ids, retryAfter)
        }
    }
}
