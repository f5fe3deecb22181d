/*
 * Immutable ownership-interest record whose share is a nullable Double, so a missing share stays
 * distinct from zero.
 */
package com.talsadex.app

data class CitizenPropertyOwnershipInterest(
    val id: String,
    val propertyId: String,
    val titleId: String,
    val principalType: String,
    val principalId: String,
    val type: String,
    val share: Double?,
    val state: String,
)
