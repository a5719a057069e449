/*
 * Holds the key shared by the property map and the getProperty lookup.
 */
package com.sollezo.basketball.di

object SollezoBasketballProperties {
    const val LNBP_TEAM_ID = "LNBP_TEAM_ID"
}
