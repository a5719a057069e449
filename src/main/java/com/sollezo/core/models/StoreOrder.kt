package com.sollezo.core.models

import java.io.Serializable

/** An order of the user in a team store. */
data class StoreOrder(
    val id: String,
    val store: Store,
    val total: Double,
    val status: String? = null,
    val createdAt: String? = null
) : Serializable

data class Store(
    val id: String,
    val name: String? = null
) : Serializable
