/*
 * Immutable value pairing a location with its business, address, category, coordinates and
 * radiusM.
 */
package com.talsadex.app

data class NearbyEstablishment(
    val locationId: String,
    val businessId: String,
    val name: String,
    val businessName: String,
    val address: String,
    val category: String,
    val latitude: Double,
    val longitude: Double,
    val radiusM: Int,
)
