/*
 * Immutable record compared by all seven fields; only priority is numeric.
 */
package com.talsadex.app

data class CitizenPropertyEncumbrance(
    val id: String,
    val propertyId: String,
    val type: String,
    val holderId: String,
    val reference: String,
    val priority: Int,
    val state: String
)
