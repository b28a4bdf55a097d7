package com.zenvatix.jetbrains

/**
 * A request failure that carries the HTTP `status` of the response.
 */
internal class HttpStatusException(message: String?, val status: Int) : HttpRequestException(message)
