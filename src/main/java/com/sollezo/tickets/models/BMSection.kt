package com.sollezo.tickets.models

/**
 * A section of a venue zone. numbered == 1 means its seats are picked on the seat map; seats are
 * only present when the section is fetched on its own.
 */
data class BMSection(
    val sectionID: Int = 0,
    val name: String = "",
    val code: String = "",
    val zoneID: Int? = null,
    val numbered: Int = 0,
    val availability: Int = 0,
    val max: Int = 0,
    val price: Float = 0f,
    val originalPrice: Float? = null,
    val seats: List<BMSeat>? = null
) {

    /**
     * True when seatCode has the "<row>-<seat>" form and is the code of one of this section's
     * seats.
     */
    fun matchesSeatPattern(seatCode: String): Boolean =
        SEAT_PATTERN.matches(seatCode) && seats?.any { it.code == seatCode } == true

    companion object {
        private val SEAT_PATTERN = Regex("^[^-]+-[^-]+$")
    }
}
