package com.sollezo.teams.models

/**
 * A team banner; only type 4 (sponsor) is kept by the repository.
 */
data class Sponsor(val type: Int = 0,
                   val image: String? = null)
