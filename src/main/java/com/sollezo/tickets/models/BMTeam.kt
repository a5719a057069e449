/*
 * Holds a team's id and name as a Serializable value.
 */
package com.sollezo.tickets.models

import java.io.Serializable

data class BMTeam(
    val id: Int,
    val name: String
): Serializable
