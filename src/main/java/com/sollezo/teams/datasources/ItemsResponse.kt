package com.sollezo.teams.datasources

/**
 * A page of items; nextToken is the cursor of the next page, null on the last one.
 */
data class ItemsResponse<T>(val items: List<T> = emptyList(),
                            val nextToken: String? = null)
