/*
 * Serializable ticket, event and venue models of a user's purchases.
 */
package com.sollezo.core.models

import java.io.Serializable

/**
 * One ticket: its barcode, seat location, discount label, and its subtotal and total prices.
 */
data class Ticket(
    val barcode: String?,
    val zoneName: String?,
    val access: String?,
    val sectionName: String?,
    val seatCode: String?,
    val discount: String?,
    val subtotal: Double,
    val total: Double,
    val event: TicketEvent
) : Serializable

/** The event of a purchase or ticket; [dateString] is "yyyy-MM-dd HH:mm:ss". */
data class TicketEvent(
    val id: Int,
    val name: String?,
    val dateString: String,
    val teamID: Int?,
    val venue: TicketVenue? = null
) : Serializable

/**
 * The venue of an event; its name may be missing.
 */
data class TicketVenue(
    val name: String?
) : Serializable
