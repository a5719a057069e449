/*
 * Conference filter options; a row matches when its team's conferenceName equals id.
 */
package com.sollezo.basketball.viewmodels

enum class StandingConference(val id: String){
    EAST("Zona Este"),
    WEST("Zona Oeste")
}
