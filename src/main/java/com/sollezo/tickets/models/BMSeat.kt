package com.sollezo.tickets.models

/**
 * A seat of a numbered section; code is "<row>-<seat>". color is set by the repository from
 * available.
 */
data class BMSeat(
    val id: Int = 0,
    val code: String = "",
    val available: Int = 0,
    var color: String? = null,
    val price: Float? = null,
    val originalPrice: Float? = null
)
