package com.sollezo.tickets.models

import java.io.Serializable

/**
 * What PurchaseActivity is started with: the event to buy and whether pre-sale tickets are used.
 */
data class PurchaseInput(
    val eventID: String,
    val isPreSale: Boolean = false
) : Serializable
