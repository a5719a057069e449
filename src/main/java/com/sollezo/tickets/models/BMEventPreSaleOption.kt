package com.sollezo.tickets.models

import java.io.Serializable

/**
 * A field asked for when adding a pre-sale ticket: name is shown, value is the request key.
 * missing is set on the client when the field was left empty.
 */
data class BMEventPreSaleOption(
    val name: String,
    val value: String,
    var missing: Boolean? = null
) : Serializable
