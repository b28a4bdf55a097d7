package com.zenvatix.jetbrains

import java.time.Instant

/**
 * Recovery checked the local server and it did not answer.
 */
internal class StillDownException(
    /** The step that could not reach the server. */
    label: String,
    val since: Instant,
    val status: Int?,
) : Exception(
    "the appliance did not answer $label (${if (status != null) "HTTP $status" else "no connection"})"
)
