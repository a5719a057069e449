/*
 * Holds one optional message, which stays null when absent.
 */
package com.sollezo.tickets.models

data class DeleteReservationResponse(
    val message: String? = null
)
