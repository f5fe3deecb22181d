/*
 * Bundles one coverage record with lists of plans, policies, claims, installments and premiums,
 * plus a correctionMonths count.
 */
package com.talsadex.app

data class CitizenHealthData(
    val coverage: CitizenHealthCoverage,
    val plans: List<CitizenHealthPlan>,
    val policies: List<CitizenHealthPolicy>,
    val claims: List<CitizenHealthClaim>,
    val installments: List<CitizenHealthInstallment>,
    val premiums: List<CitizenHealthPremium>,
    val correctionMonths: Int,
)
