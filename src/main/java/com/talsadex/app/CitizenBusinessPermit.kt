/*
 * Holds one permit record, tied to a business by its id.
 */
package com.talsadex.app

data class CitizenBusinessPermit(val id: String, val businessId: String, val type: String, val number: String, val status: String, val issuedAt: String, val expiresAt: String)
