/*
 * Holds a public key, a code and a list of seat strings.
 */
package com.sollezo.tickets.models

data class DeleteReservationBody(
    val publicKey: String,
    val code: String,
    val seats: List<String>
)
