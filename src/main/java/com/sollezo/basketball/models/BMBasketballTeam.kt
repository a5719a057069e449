/*
 * Holds one team's record with its conference and entity nested inside; only conferenceName can
 * change after construction, and it is null unless given.
 */
package com.sollezo.basketball.models

data class BMBasketballTeam(val id: Int, val id_conference: Int, var conferenceName: String? = null, val name: String, val phone: String, val description: String, val email: String, val external_id: String, val full_url_cover: String, val full_url_logo: String, val website: String, val conference: BMBasketballConference, val entity: BMBasketballTeamEntity)
