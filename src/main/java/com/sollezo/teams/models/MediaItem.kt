package com.sollezo.teams.models

import java.io.Serializable

/**
 * One news feed item. source is INSTAGRAM, SOLLEZO, YOUTUBE, TWITTER, OTHER or FACEBOOK; date is
 * an ISO-8601 date and content may hold HTML.
 */
data class MediaItem(
        val id: String? = null,
        val image: String? = null,
        val title: String? = null,
        val content: String? = null,
        val date: String? = null,
        val source: String? = null
) : Serializable
