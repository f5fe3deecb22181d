/*
 * Holds one household's residence as an immutable record. It links household, case, unit,
 * property, building and owner ids to address and floor details, room and occupant counts, and
 * several state strings.
 */
package com.talsadex.app

/**
 * Every property must be passed to the constructor, and floorArea may be null but has no default.
 */
data class CitizenPropertyResidence(
    val householdId: String,
    val householdCaseId: String,
    val unitId: String,
    val propertyId: String,
    val buildingId: String,
    val address: String,
    val buildingName: String,
    val unitNo: String,
    val floorNo: String,
    val residenceType: String,
    val occupancyRole: String,
    val householdType: String,
    val constituentCouples: Int,
    val occupancyCount: Int,
    val maxOccupants: Int,
    val bedrooms: Int,
    val bathrooms: Int,
    val floorArea: Double?,
    val capacityState: String,
    val relationshipState: String,
    val householdCompliance: String,
    val unitCompliance: String,
    val propertyCompliance: String,
    val occupancyState: String,
    val ownershipState: String,
    val ownerId: String,
    val moveInDate: String
)
