/*
 * Key names for reading environment, team, barcode, phone, membership and store settings.
 */
package com.sollezo.core.di

object SollezoProperties {
    const val ENVIRONMENT = "ENVIRONMENT"
    const val DEV = "DEVELOPMENT"
    const val TEAM_ID = "TEAM_ID"
    const val TEAM_NAME = "TEAM_NAME"
    /**
     * The key text is BARCODE_TYPE, not the constant's name.
     */
    const val BARCODE_FORMAT = "BARCODE_TYPE"
    const val DEFUALT_PHONE_COUNTRY_CODE = "DEFUALT_PHONE_COUNTRY_CODE"
    const val ALLOW_LINK_MEMBERSHIP = "ALLOW_LINK_MEMBERSHIP"
    const val STORE_ID = "STORE_ID"
}
