package com.sollezo.core.models

import java.io.Serializable

/** A saved card of the user, with one token per card processor. */
data class BMCard(
    val id: Int,
    val cardNumber: String,
    val cardName: String? = null,
    val cardMonth: String? = null,
    val cardYear: String? = null,
    val cardBrand: String? = null,
    val tokens: List<BMCardToken> = listOf()
) : Serializable
