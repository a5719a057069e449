package com.sollezo.tickets.models

import java.io.Serializable

/**
 * A field asked for every seat of an event: name is shown, value is the key in the purchase
 * request's extras.
 */
data class BMEventExtra(
    val name: String,
    val value: String
) : Serializable
