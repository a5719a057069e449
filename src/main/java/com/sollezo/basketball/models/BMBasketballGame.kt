/*
 * Immutable game record holding both scores, the raw ids of its round, teams and event, and
 * embedded participant and event objects.
 */
package com.sollezo.basketball.models

/**
 * The id_team_1, id_team_2 and id_round values stay set even when the optional team_1, team_2 and
 * round objects keep their null default.
 */
data class BMBasketballGame(
    val id: Int,
    val number: Int,
    val score_1: Int,
    val score_2: Int,
    val url_live: String,
    val fiba_id: String,
    val id_round: Int,
    val id_team_1: Int,
    val id_team_2: Int,
    val id_event: Int,
    val name: String,
    val participant_a: String,
    val participant_b: String,
    val participant_1: BMBasketballGameParticipant,
    val participant_2: BMBasketballGameParticipant,
    val event: BMBasketballEvent,
    val team_1: BMBasketballTeam? = null,
    val team_2: BMBasketballTeam? = null,
    val round: BMBasketballRound? = null
)
