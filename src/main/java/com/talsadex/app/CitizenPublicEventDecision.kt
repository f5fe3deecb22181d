package com.talsadex.app

/**
 * The permit decision the citizen_public_event reply names; null when it names none.
 */
data class CitizenPublicEventDecision(
    val decision: String?
)
