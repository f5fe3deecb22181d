package com.talsadex.app

/**
 * The agreement id a citizen_relationship registration returns.
 */
data class CitizenRelationshipRegistration(
    val agreementId: String
)
