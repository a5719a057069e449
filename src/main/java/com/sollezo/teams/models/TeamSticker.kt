package com.sollezo.teams.models

/**
 * A selfie sticker: image is its picture URL, link the shop page where it is sold (null when it
 * is not sold).
 */
data class TeamSticker(val image: String? = null,
                       val link: String? = null)
