package com.sollezo.teams.di

/**
 * The sport of the team, kept as the Koin property "TEAM_TYPE".
 */
enum class SollezoTeamType {
    BASEBALL,
    FOOTBALL
}
