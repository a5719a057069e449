package com.sollezo.core.models

/** The result of a call: the [response] on success, or the [error] message on failure. */
data class ResponseHandler<T>(val response: T? = null, val error: String? = null)
