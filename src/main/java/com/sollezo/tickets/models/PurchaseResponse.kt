/*
 * Serializable holder of a url, payment and operation ids, an amount and payment details.
 */
package com.sollezo.tickets.models

import java.io.Serializable

data class PurchaseResponse(
    val url: String? = null,
    val paymentID: String? = null,
    val operationID: Int? = null,
    val amount: Float = 0f,
    val payment: PurchasePayment? = null
) : Serializable
