/*
 * Immutable record of an event's venue, contact details and start and end dates and times, all
 * kept as strings, with is_live false unless given.
 */
package com.sollezo.basketball.models

data class BMBasketballEvent(
    val id: Int,
    val venue: String,
    val phone: String,
    val email: String,
    val website: String,
    val date_start: String,
    val date_end: String,
    val time_start: String,
    val time_end: String,
    val is_live: Boolean = false
)
