/*
 * Pairs a card token with a processor ID, plus an optional device session ID and processor.
 */
package com.sollezo.core.models

data class BMCardToken(
    val processorID: Int,
    val token: String,
    val deviceSessionID: String? = null,
    val processor: BMCardProcessor? = null
)
