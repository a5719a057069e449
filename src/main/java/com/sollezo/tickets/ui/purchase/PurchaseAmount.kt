package com.sollezo.tickets.ui.purchase

/**
 * A named, already formatted amount of the purchase detail list, such as "Subtotal".
 */
data class PurchaseAmount(val name: String, val amount: String)
