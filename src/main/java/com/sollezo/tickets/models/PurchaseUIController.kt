package com.sollezo.tickets.models

/**
 * What the purchase screen shows around the current step. A null field leaves that part as it is.
 */
data class PurchaseUIController(
    val title: String? = null,
    val infoText: String? = null,
    val originalPrice: String? = null,
    val totalText: String? = null,
    val textVisible: Boolean? = null,
    val bottomBarVisible: Boolean? = null,
    val buttonEnabled: Boolean? = null,
    val buttonText: String? = null,
    val buttonAction: (() -> Unit)? = null
)
