package com.sollezo.tickets.models

/**
 * A payment provider for a reservation. config holds the provider's client settings (merchantID,
 * publicKey, mode).
 */
data class TransactionProvider(
    val id: String = "",
    val identifier: String = "",
    val name: String = "",
    val image: String? = null,
    val display: Int = 0,
    val subtotal: Float = 0f,
    val fee: Float = 0f,
    var total: Float = 0f,
    val config: Map<String, String> = mapOf()
)
