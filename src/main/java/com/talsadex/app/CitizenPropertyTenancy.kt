/*
 * Immutable value type for one tenancy, linking case, unit and property.
 */
package com.talsadex.app

/**
 * Only responsibility and rent are nullable; dates stay plain strings.
 */
data class CitizenPropertyTenancy(
    val id: String, val caseId: String, val unitId: String, val propertyId: String,
    val address: String, val building: String, val unitNo: String,
    val role: String, val responsibility: Double?, val start: String, val end: String,
    val rent: Double?, val currency: String, val frequency: String, val state: String,
)
