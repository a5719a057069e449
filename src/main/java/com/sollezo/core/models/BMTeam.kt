/*
 * Serializable team record whose fields are all nullable, mutable strings. The has methods treat
 * the section fields as on/off flags.
 */
package com.sollezo.core.models

import java.io.Serializable

data class BMTeam(
    var id: String?,
    var name: String? = null,
    var logo: String? = null,
    var events: String? = null,
    var news: String? = null,
    var results: String? = null,
    var roster: String? = null,
    var calendar: String? = null,
    var standing: String? = null,
    var statistics: String? = null,
    var primaryColor: String? = null,
    var secondaryColor: String? = null,
    var league: String? = null,
    var webText: String? = null
) : Serializable {

    /**
     * A feature counts as enabled only when its field is exactly the string "1". Null, "0", "true"
     * or any other text give false.
     */
    fun hasEvents(): Boolean = "1" == events
    fun hasNews(): Boolean = "1" == news
    fun hasResults(): Boolean = "1" == results
    fun hasRoster(): Boolean = "1" == roster
    fun hasCalendar(): Boolean = "1" == calendar
    fun hasStanding(): Boolean = "1" == standing
    fun hasStatistics(): Boolean = "1" == statistics
}
