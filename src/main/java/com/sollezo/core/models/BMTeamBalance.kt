package com.sollezo.core.models

import java.io.Serializable

/** The user's wallet balance with one team, and its movements. */
data class BMTeamBalance(
    val name: String?,
    val balance: Double,
    val transactions: List<BMTeamTransaction> = listOf()
) : Serializable

/** One wallet movement: [amount] is signed, [createdAt] is in epoch seconds. */
data class BMTeamTransaction(
    val id: Int,
    val comment: String?,
    val createdAt: Long,
    val amount: Double
) : Serializable
