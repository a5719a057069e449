package com.sollezo.tickets.models

/**
 * Seats held for the user; expiration is in epoch seconds.
 */
data class Reservation(
    val id: Int = 0,
    val code: String,
    val expiration: Long,
    val event: BMEvent,
    val seats: List<BMSeat> = listOf(),
    val promo: BMPromotion? = null,
    val bonus: Float = 0f,
    val subtotal: Float? = null,
    val fee: Float? = null,
    val total: Float = 0f,
    val balance: Float = 0f
)
