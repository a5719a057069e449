/*
 * Holds one priced zone of a venue and its sections.
 */
package com.sollezo.tickets.models

data class BMZone(
    var id: Int? = null,
    var name: String? = null,
    var color: String? = null,
    var price: Float? = null,
    var currency: String? = null,
    var sections: List<BMSection> = listOf(),
)
