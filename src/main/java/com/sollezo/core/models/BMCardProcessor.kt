package com.sollezo.core.models

import java.io.Serializable

/** A card processor ("openpay-api", "openpay-3ds") and its settings (merchantID, publicKey). */
data class BMCardProcessor(
    val id: Int,
    val identifier: String,
    val config: Map<String, Any?>? = null
) : Serializable
