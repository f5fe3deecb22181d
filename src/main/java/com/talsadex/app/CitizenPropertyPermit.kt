/*
 * Immutable permit record scoped by property, building and unit ids; the issued and expires dates
 * stay unparsed strings.
 */
package com.talsadex.app

data class CitizenPropertyPermit(
    val id: String,
    val propertyId: String,
    val buildingId: String,
    val unitId: String,
    val type: String,
    val state: String,
    val issued: String,
    val expires: String,
)
