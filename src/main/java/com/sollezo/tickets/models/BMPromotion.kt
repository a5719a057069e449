/*
 * Holds a promotion's id, its code and an optional comment.
 */
package com.sollezo.tickets.models

data class BMPromotion(
    val id: Int = 0,
    val code: String = "",
    val comment: String? = null
)
