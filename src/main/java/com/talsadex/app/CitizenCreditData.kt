/*
 * Groups a nullable credit profile with monthly capacity, assessments and obligations.
 */
package com.talsadex.app

data class CitizenCreditData(
    val profile: CitizenCreditProfile?,
    val availableMonthlyCapacity: Double,
    val assessments: List<CitizenCreditAssessment>,
    val obligations: List<CitizenCreditObligation>,
)
