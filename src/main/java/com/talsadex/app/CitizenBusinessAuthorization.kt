/*
 * Immutable record of one authorization from a business to a professional, with validTo stored as
 * a String.
 */
package com.talsadex.app

data class CitizenBusinessAuthorization(
    val id: String,
    val businessId: String,
    val professionalId: String,
    val scope: String,
    val status: String,
    val validTo: String
)
