/*
 * Bundles a list of games with two integer record counts.
 */
package com.sollezo.basketball.models

data class BMBasketballGamesResponse(
    val recordsTotal: Int,
    val recordsFiltered: Int,
    val items: List<BMBasketballGame>,
)
