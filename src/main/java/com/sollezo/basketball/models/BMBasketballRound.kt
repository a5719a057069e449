/*
 * Describes a round by id, season id and name, with season defaulting to null.
 */
package com.sollezo.basketball.models

data class BMBasketballRound(
    val id: Int,
    val id_season: Int,
    val name: String,
    val season: BMBasketballSeason? = null,
)
