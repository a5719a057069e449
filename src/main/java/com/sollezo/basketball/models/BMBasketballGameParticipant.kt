/*
 * Immutable value filling participant_1 or participant_2 of a game: an id, name and description.
 */
package com.sollezo.basketball.models

data class BMBasketballGameParticipant(
    val id: Int,
    val name: String,
    val description: String
)
