package com.talsadex.app

/**
 * The code catalog and the citizen's own Code & Charity profile, as one response gives them.
 */
data class JourneyCodeCharityData(
    val families: List<JourneyCodeFamily>,
    val profile: JourneyCodeCharityProfile,
)
