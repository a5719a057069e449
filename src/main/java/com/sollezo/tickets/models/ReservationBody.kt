/*
 * Immutable reservation payload; quantity, promoCode, seatIDs and isPreSale are optional and
 * default to null.
 */
package com.sollezo.tickets.models

data class ReservationBody(
    val publicKey: String,
    val eventID: Int,
    val sectionID: Int,
    val quantity: Int? = null,
    val promoCode: String? = null,
    val seatIDs: List<Int>? = null,
    val isPreSale: Boolean? = null
)
