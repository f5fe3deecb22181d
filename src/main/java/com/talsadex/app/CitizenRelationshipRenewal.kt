package com.talsadex.app

/**
 * The renewal status a citizen_relationship_action reply gives; "" when missing.
 */
data class CitizenRelationshipRenewal(
    val renewalStatus: String
)
