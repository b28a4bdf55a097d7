/*
 * An Exception subclass carrying only an optional message.
 */
package com.zenvatix.jetbrains

class UnauthorizedAccessException(message: String?) : Exception(message)
