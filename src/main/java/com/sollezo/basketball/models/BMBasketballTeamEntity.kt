/*
 * Holds an entity's id, name and description; each team nests one.
 */
package com.sollezo.basketball.models

data class BMBasketballTeamEntity(val id: Int, val name: String, val description: String)
