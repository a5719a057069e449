/*
 * Holds one event's data as an immutable value: sale window, venue, home and away sides, an
 * optional team, extras and pre-sale options. Being Serializable lets whole instances, nested team
 * included, pass through Java serialization.
 */
package com.sollezo.tickets.models

import java.io.Serializable

/**
 * Equality and copy cover every constructor property. Extras is null when absent, while
 * preSaleOptions falls back to an empty list, so only extras needs a null check.
 */
data class BMEvent(
    val id: Int,
    val name: String,
    val image: String,
    val date: String,
    val eventLabel: String? = null,
    val promotionDate: Long? = null,
    val startSaleDate: Long,
    val endSaleDate: Long,
    val currency: String,
    val resale: Int,
    val showPromotion: Int,
    val enabled: Int,
    val showInApp: Int,
    val exchange: Int,
    val venueID: Int,
    val venueName: String? = null,
    val venueCode: String? = null,
    val venueState: String? = null,
    val venueCity: String? = null,
    val homeID: String? = null,
    val homeName: String? = null,
    val homeLogo: String? = null,
    val awayID: String? = null,
    val awayName: String? = null,
    val awayLogo: String? = null,
    val tags: List<String>,
    val teamID: Int,
    val status: Int,
    val dateless: Int,
    val team: BMTeam? = null,
    val extras: List<BMEventExtra>? = null,
    val preSaleOptions: List<BMEventPreSaleOption> = emptyList()
): Serializable
