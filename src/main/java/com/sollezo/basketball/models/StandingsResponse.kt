/*
 * Pairs one season with a list of standings as one response.
 */
package com.sollezo.basketball.models

data class StandingsResponse(val item_season: BMBasketballSeason, val items_standing: List<BMBasketballStanding>)
