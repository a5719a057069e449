/*
 * Holds one team's standing row, with its place, points, source and team always set.
 */
package com.sollezo.basketball.models

data class BMBasketballStanding(
    val id: Int,
    val id_conference: Int,
    val id_creator: Int,
    val id_season: Int,
    val id_team: Int,
    val games: Int? = null,
    val games_lost: Int? = null,
    val games_won: Int? = null,
    val place: Int,
    val points: Int,
    val points_against: Int? = null,
    val points_in_favor: Int? = null,
    val source: String,

    val average: Float? = null,

    val team: BMBasketballTeam,
)
