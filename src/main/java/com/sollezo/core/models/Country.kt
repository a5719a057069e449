package com.sollezo.core.models

import java.io.Serializable

/** A country of res/raw/phone_countries: its flag [emoji] and its calling code [phone] ("52"). */
data class Country(
    val name: String,
    val emoji: String,
    val phone: String
) : Serializable
