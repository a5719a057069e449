/*
 * Mutable purchase payload; every field has a default, so it can be built empty and filled in
 * field by field.
 */
package com.sollezo.tickets.models

data class PurchaseRequest(
    var publicKey: String = "",
    var code: String = "",
    var providerID: Int = 0,
    var device: String = "Android V3",
    var token: String? = null,
    var cvv2: String? = null,
    var deviceSessionID: String? = null,
    var urlOK: String? = null,
    var urlKO: String? = null,
    var extras: Map<Int, Map<String, String>>? = null,
    var isPreSale: Boolean = false,
    var promoCode: String? = null,
    var useBalance: Boolean = false
)
