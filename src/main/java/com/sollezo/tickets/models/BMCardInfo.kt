package com.sollezo.tickets.models

import java.util.Calendar

/**
 * Card data as entered; expiration is "MM/YY".
 */
data class BMCardInfo(
    val holder: String? = null,
    val number: String? = null,
    val expiration: String? = null,
    val cvv: String? = null
) {

    val expirationMonth: String?
        get() = expiration?.split("/")?.getOrNull(0)?.takeIf { it.isNotEmpty() }

    val expirationYear: String?
        get() = expiration?.split("/")?.getOrNull(1)?.takeIf { it.isNotEmpty() }

    /**
     * True when the month is 1-12 and the "MM/YY" date is not before the current month.
     */
    fun isValidYear(): Boolean {
        val month = expirationMonth?.toIntOrNull() ?: return false
        val year = expirationYear?.takeIf { it.length == 2 }?.toIntOrNull() ?: return false
        if (month !in 1..12) return false
        val now = Calendar.getInstance()
        val currentYear = now.get(Calendar.YEAR) % 100
        val currentMonth = now.get(Calendar.MONTH) + 1
        return year > currentYear || (year == currentYear && month >= currentMonth)
    }
}
