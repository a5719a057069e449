/*
 * Describes a season by id and name; participants stays null unless supplied.
 */
package com.sollezo.basketball.models

data class BMBasketballSeason(
    val id: Int,
    val name: String,
    val participants: List<BMBasketballSeasonParticipant>? = null,
)
