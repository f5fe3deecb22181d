package com.talsadex.app

/**
 * The citizen's chosen code (family and branch) and charity text; blank when not yet set.
 */
data class JourneyCodeCharityProfile(
    val parentFamily: String,
    val codeBranch: String,
    val charityCurrent: String,
    val charityGoal: String,
)
