/*
 * Immutable value holding a conference's numeric id, name and description text.
 */
package com.sollezo.basketball.models

data class BMBasketballConference(
    val id: Int,
    val name: String,
    val description: String
)
