/*
 * Holds a setup agreement's status, single-period dates and day count, eligibility flag and exact
 * commitment offer.
 */
package com.talsadex.app

/**
 * Every field has a default, so the no-argument instance has exists and eligible false.
 */
data class CitizenRelationshipSetupAgreement(
    val exists: Boolean = false,
    val status: String = "",
    val singleSince: String = "",
    val eligibleAt: String = "",
    val eligible: Boolean = false,
    val singleDays: Int = 0,
    val offer: CitizenExactCommitment = CitizenExactCommitment()
)
