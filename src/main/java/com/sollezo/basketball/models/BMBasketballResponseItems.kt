/*
 * Wraps a list of any element type under the field named items.
 */
package com.sollezo.basketball.models

data class BMBasketballResponseItems<T>(
    val items: List<T>,
)
