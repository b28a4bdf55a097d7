/*
 * Base exception for failed HTTP requests, with an optional message and cause.
 */
package com.zenvatix.jetbrains

internal open class HttpRequestException(message: String?, cause: Throwable? = null) :
    Exception(message, cause)
