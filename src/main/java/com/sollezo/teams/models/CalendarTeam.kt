package com.sollezo.teams.models

/**
 * A team as nested in a calendar match (homeTeam / awayTeam).
 */
data class CalendarTeam(val id: String? = null,
                        val name: String? = null,
                        val shortName: String? = null,
                        val logo: String? = null)
