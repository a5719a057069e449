package com.sollezo.core.models

import java.io.Serializable

/** A purchase of the user: its event, the purchase record, its tickets and its memberships. */
data class UserPurchase(
    val event: TicketEvent,
    val purchase: PurchaseInfo? = null,
    val tickets: List<Ticket> = listOf(),
    val memberships: List<UserMembership> = listOf()
) : Serializable

data class PurchaseInfo(
    val id: Int,
    val code: String? = null
) : Serializable

/** A membership bought in a purchase; it holds tickets for several events. */
data class UserMembership(
    val name: String? = null,
    val tickets: List<Ticket> = listOf()
) : Serializable
