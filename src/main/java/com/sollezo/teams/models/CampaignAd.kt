package com.sollezo.teams.models

/**
 * The campaign ad answered by the rest "getCampaignAd" action; image is the ad's picture URL.
 */
data class CampaignAd(val image: String? = null)
