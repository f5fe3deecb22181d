package com.talsadex.app

/**
 * A code family from the Code & Charity catalog with its branches; parentFamily is its name.
 */
data class JourneyCodeFamily(
    val parentFamily: String,
    val category: String,
    val branches: List<JourneyCodeBranch>,
)
