/*
 * Holds a purchase's payment details, such as barcode URL, reference and store.
 */
package com.sollezo.tickets.models

import java.io.Serializable

/**
 * Backticks let the keyword object serve as a property name, and Serializable permits Java
 * serialization.
 */
data class PurchasePayment(
    val barcode_url: String? = null,
    val expires_at: Long? = null,
    val `object`: String? = null,
    val reference: String? = null,
    val service_name: String? = null,
    val store_name: String? = null,
    val type: String? = null
) : Serializable
