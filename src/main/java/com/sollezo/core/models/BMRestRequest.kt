package com.sollezo.core.models

/** Body of the REST query service: an [action] for a team, with optional paging. */
data class BMRestRequest(
    val action: String,
    val team_id: String,
    val first: Int? = null,
    val after: String? = null
)
