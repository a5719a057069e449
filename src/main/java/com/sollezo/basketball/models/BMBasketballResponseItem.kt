/*
 * Wraps a list of any element type under the field named item.
 */
package com.sollezo.basketball.models

data class BMBasketballResponseItem<T>(
    val item: List<T>,
)
