/*
 * Holds one wallet, one duty and four lists together as a single value.
 */
package com.talsadex.app

/**
 * The generated equality and hashCode use all six fields.
 */
data class CitizenCivicPointsData(
    val wallet: CitizenCivicWallet,
    val duty: CitizenCivicDuty,
    val ledger: List<CitizenCivicLedgerEntry>,
    val earnCatalog: List<CitizenCivicEarnRule>,
    val volunteerOpportunities: List<CitizenCivicVolunteerOpportunity>,
    val rewards: List<CitizenCivicReward>
)
