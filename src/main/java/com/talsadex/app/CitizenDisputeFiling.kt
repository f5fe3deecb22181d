package com.talsadex.app

/**
 * The case and dispute ids a filed dispute returns.
 */
data class CitizenDisputeFiling(
    val caseId: String,
    val disputeId: String
)
