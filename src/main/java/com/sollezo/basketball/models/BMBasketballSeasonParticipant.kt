/*
 * Holds a participant's id, name, conference name and description, none of them nullable.
 */
package com.sollezo.basketball.models

data class BMBasketballSeasonParticipant(
    val id: Int,
    val name: String,
    val conference_name: String,
    val description: String,
)
