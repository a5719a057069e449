/*
 * A generic backend answer that carries only an optional message.
 */
package com.sollezo.core.models

data class BMBaseResponse(val message: String? = null)
