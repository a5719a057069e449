/*
 * Holds a venue with its zones, optional event and promotions.
 */
package com.sollezo.tickets.models

/**
 * Every property defaults to null or an empty list, so a no-argument constructor works.
 */
data class BMVenue(
    var id: String? = null,
    var name: String? = null,
    var city: String? = null,
    var code: String? = null,
    var zones: List<BMZone> = listOf(),
    var event: BMEvent? = null,
    var promos: List<BMPromotion> = listOf()
)
