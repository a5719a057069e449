package com.sollezo.tickets.models

/**
 * A pre-sale ticket of the user: available of allowed uses are left.
 */
data class PreSaleTicket(
    val sectionName: String? = null,
    val seatName: String? = null,
    val eventName: String? = null,
    val available: Int = 0,
    val allowed: Int = 0
)
